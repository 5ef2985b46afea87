/*
 * Sends a redirect to the request's context path with a trailing slash and keeps any query string:
 * context "/ctx" with query "a=1" gives "/ctx/?a=1", and with no query just "/ctx/".
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Redirects the bare context path "/ctx" to "/ctx/". */
public class RedirectServlet extends GenericServlet {
    public void service(ServletRequest request, ServletResponse response) throws IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        String query = req.getQueryString();
        ((HttpServletResponse) response).sendRedirect(
            req.getContextPath() + "/" + (query == null ? "" : "?" + query));
    }
}
