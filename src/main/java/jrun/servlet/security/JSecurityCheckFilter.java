package jrun.servlet.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * FORM login: answers a POST of j_username and j_password to any path ending in
 * /j_security_check by sending the user to the page that asked for the login, or to the
 * error page. Every other request passes.
 */
public class JSecurityCheckFilter extends SecurityFilter {
    public JSecurityCheckFilter(WebAppSecurityService security) {
        super("/*", security);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String uri = request.getRequestURI();
        // A path parameter is cut off before the suffix test, so
        // /app/j_security_check;jsessionid=ABC still matches.
        int semi = uri.indexOf(';');
        if (!(semi < 0 ? uri : uri.substring(0, semi)).endsWith("/j_security_check")) {
            chain.doFilter(req, res);
            return;
        }
        // The session is created if needed, so the saved login and the stored target have a place
        // to live.
        HttpSession session = request.getSession(true);
        String user = request.getParameter("j_username");
        try {
            if (user == null) {
                throw new SecurityException("no j_username");
            }
            security.authenticate(user, request.getParameter("j_password"), session);
        } catch (Exception ex) {
            if (security.getErrorPage() != null) {
                request.getRequestDispatcher(security.getErrorPage()).forward(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return;
        }
        AuthUtil.saveState(session, user);
        String target = (String) session.getAttribute(AuthUtil.TARGET);
        // The target is removed so that a later login without a new protected request goes to the
        // context root instead.
        session.removeAttribute(AuthUtil.TARGET);
        response.sendRedirect(target != null ? target : request.getContextPath() + "/");
    }
}
