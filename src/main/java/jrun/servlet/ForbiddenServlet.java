package jrun.servlet;

import javax.servlet.http.HttpServletResponse;

/** Answers 403, for WEB-INF and META-INF and where file serving is off. */
public class ForbiddenServlet extends NotFoundServlet {
    public ForbiddenServlet() {
        status = HttpServletResponse.SC_FORBIDDEN;
    }
}
