/*
 * Answers every request with an error, 404 unless the status field is changed, by calling
 * sendError with the request URI as its message; it assumes HTTP request and response objects.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers 404 for a path that maps to nothing (ForbiddenServlet: another status). */
public class NotFoundServlet extends GenericServlet {
    int status = HttpServletResponse.SC_NOT_FOUND;

    public void service(ServletRequest request, ServletResponse response) throws IOException {
        ((HttpServletResponse) response).sendError(status, ((HttpServletRequest) request).getRequestURI());
    }
}
