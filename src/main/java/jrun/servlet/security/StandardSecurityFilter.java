/*
 * On each request the filter looks up its collection by name through WebAppSecurityService, then
 * checks the method, the transport guarantee, the roles, the user and the user's authorization, in
 * that order. Every check that fails ends the request with a redirect, a login forward or an error
 * status instead of passing it on down the chain.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.util.Base64;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.http.SSL;
import jrun.servlet.metadata.LoginConfigMetaData;
import solberel.util.RB;

/**
 * Enforces one web-resource-collection at one URL pattern: the transport guarantee, then
 * the roles, asking for a login (BASIC or FORM) when nobody is logged in.
 */
public class StandardSecurityFilter extends SecurityFilter {
    private final String resourceName;

    public StandardSecurityFilter(String urlPattern, String resourceName, WebAppSecurityService security) {
        super(urlPattern, security);
        this.resourceName = resourceName;
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        WebResourceCollection resource = security.getResource(resourceName);
        Collection methods = resource.getMethods();
        // With a null method set the constraint covers every method. Otherwise a method outside
        // the set passes untouched; for example, a GET passes when only POST is listed.
        if (methods != null && !methods.contains(request.getMethod().toUpperCase())) {
            chain.doFilter(req, res);
            return;
        }
        String transport = resource.getTransport();
        // Any guarantee other than NONE needs a secure request. Without SSL settings the request
        // is refused with 403; with them it is redirected to https.
        if (transport != null && !"NONE".equalsIgnoreCase(transport.trim()) && !request.isSecure()) {
            SSL ssl = security.getSSL();
            if (ssl == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            StringBuffer url = new StringBuffer("https://");
            url.append(ssl.getHost() != null ? ssl.getHost() : request.getServerName());
            if (ssl.getPort() != 443) {
                url.append(':').append(ssl.getPort());
            }
            url.append(request.getRequestURI());
            if (request.getQueryString() != null) {
                url.append('?').append(request.getQueryString());
            }
            response.sendRedirect(url.toString());
            return;
        }
        Collection roles = resource.getRoles();
        // A null role set adds no role check, so the request passes without a login.
        if (roles == null) {
            chain.doFilter(req, res);
            return;
        }
        HttpSession session = request.getSession(true);
        LoginConfigMetaData config = security.getWebAppMetaData().getLoginConfig();
        // FORM is used only when the login-config asks for it and a login page is known; otherwise
        // the challenge is BASIC.
        boolean form = config != null && "FORM".equals(config.getAuthMethod()) && security.getLoginPage() != null;
        AuthenticatedUser user = findUser(request, session, form);
        if (user == null) {
            if (form) {
                String target = request.getRequestURI();
                if (request.getQueryString() != null) {
                    target += "?" + request.getQueryString();
                }
                // Saved so that JSecurityCheckFilter can redirect back to this page after a
                // successful login.
                session.setAttribute(AuthUtil.TARGET, target);
                request.getRequestDispatcher(security.getLoginPage()).forward(request, response);
            } else {
                // For example, with no realm-name the header is Basic realm="default".
                String realm = config == null || config.getRealmName() == null ? "default" : config.getRealmName();
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return;
        }
        if (!security.isAuthorized(user.getPrincipal(), roles)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        chain.doFilter(req, res);
    }

    // the user logged in to this session, else one the session or the web server vouches for,
    // else (BASIC) the one the Authorization header names
    private AuthenticatedUser findUser(HttpServletRequest request, HttpSession session, boolean form) {
        AuthenticatedUser user = security.getWebApp().getServletEngine().getServletUsers().getUser(session.getId(), security.getWebApp());
        if (user != null) {
            return user;
        }
        // A name saved by an earlier login through AuthUtil, or set by the web server, goes to the
        // two-argument authenticate, with no password from the request.
        String name = AuthUtil.getState(session);
        if (name == null) {
            name = request.getRemoteUser();
        }
        try {
            if (name != null) {
                return security.authenticate(name, session);
            }
            String auth = request.getHeader("Authorization");
            // The header is used only for BASIC. The decoded pair splits at its first colon, so
            // u:p:q gives user u and password p:q, and a pair starting with a colon is skipped.
            if (!form && auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "ISO-8859-1");
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = security.authenticate(pair.substring(0, colon), pair.substring(colon + 1), session);
                    // Saves the name so that later requests find it through AuthUtil without the
                    // header.
                    AuthUtil.saveState(session, user.getPrincipal().getName());
                }
            }
        } catch (Exception ex) {
            // Failures such as bad Base64 or a rejected login are only logged at debug level, and
            // the user as it stands, normally null, is returned so the caller asks for a login.
            if (security.getLogger().isDebugEnabled()) {
                security.getLogger().logDebug(RB.getString(this, "StandardSecurityFilter.LoginFailed", ex));
            }
        }
        return user;
    }
}
