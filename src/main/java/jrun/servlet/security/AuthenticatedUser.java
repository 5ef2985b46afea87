/*
 * Ties a principal to the WebAppSecurityService that checked it. The auth type and role checks are
 * not stored but asked of that service on each call, so they follow its current login-config and
 * role refs. ServletUsers keeps these objects by session and application.
 */
package jrun.servlet.security;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jrun.servlet.metadata.LoginConfigMetaData;

/**
 * A user logged in to one web application in one session.
 */
public class AuthenticatedUser {
    private final Principal principal;
    private final Object contextId;
    private final WebAppSecurityService security;

    public AuthenticatedUser(Principal principal, Object contextId, HttpSession session, WebAppSecurityService security) {
        this.principal = principal;
        this.contextId = contextId;
        this.security = security;
    }

    public String getAuthType() {
        LoginConfigMetaData config = security.getWebAppMetaData().getLoginConfig();
        String method = config == null ? null : config.getAuthMethod();
        // With no login-config or no auth-method, BASIC is reported.
        return method == null ? HttpServletRequest.BASIC_AUTH : method;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public Object getContextId() {
        return contextId;
    }

    // a role name used by the servlet is first mapped through its security-role-ref
    public boolean isUserInRole(String role, String servletName) {
        Map refs = servletName == null ? null : (Map) security.getServletRoleRefs().get(servletName);
        String link = refs == null ? null : (String) refs.get(role);
        // For example, when the servlet's refs map "admin" to "manager", the service is asked
        // about "manager"; an unmapped role or a null servletName is checked as given.
        return security.isPrincipalInRole(principal, link != null ? link : role);
    }
}
