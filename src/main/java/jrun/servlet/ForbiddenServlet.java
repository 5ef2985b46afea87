package jrun.servlet;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers 403, for WEB-INF and META-INF and where file serving is off. */
public class ForbiddenServlet extends GenericServlet {
    public void service(ServletRequest request, ServletResponse response) throws IOException {
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN,
            ((HttpServletRequest) request).getRequestURI());
    }
}
