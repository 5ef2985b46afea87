package jrun.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs a dispatcher's target servlet, through the web application's filters
 * when the dispatcher has a FilterManager. Mapped on "/servlet/*" (by class
 * name in default-web.xml) it marks the invoker mapping: the dispatcher then
 * takes the servlet name or class from the path.
 */
public class ServletInvoker extends GenericServlet implements Invoker {
    private Servlet servlet;
    private String servletName;
    private FilterManager filterManager;

    public ServletInvoker() {
    }

    public ServletInvoker(WebApplicationService webapp) {
    }

    public void setupServlet(Servlet servlet, String servletName, FilterManager filterManager) {
        this.servlet = servlet;
        this.servletName = servletName;
        this.filterManager = filterManager;
    }

    public void invoke(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        if (servlet == null)
            throw new FileNotFoundException(request.getRequestURI());
        if (request instanceof ForwardRequest)
            ((ForwardRequest) request).setServletName(servletName);
        Servlet s = servlet;
        if (filterManager != null)
            s = filterManager.getFilterChain(s, request);
        s.service(request, response);
    }

    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        invoke((HttpServletRequest) request, (HttpServletResponse) response);
    }
}
