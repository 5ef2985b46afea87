package jrun.servlet.security;

import java.security.Principal;
import javax.servlet.http.HttpSession;

public class AuthenticatedUser {
    public AuthenticatedUser(Principal principal, Object contextId, HttpSession session, WebAppSecurityService security) { }
    public String getAuthType() { throw new UnsupportedOperationException("skeleton"); }
    public Principal getPrincipal() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isUserInRole(String role, String servletName) { throw new UnsupportedOperationException("skeleton"); }
    public Object getContextId() { throw new UnsupportedOperationException("skeleton"); }
    public AuthenticatedUser() {}
}
