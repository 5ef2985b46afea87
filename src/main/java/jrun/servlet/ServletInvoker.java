package jrun.servlet;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;

public class ServletInvoker extends GenericServlet implements Invoker {
    public ServletInvoker(WebApplicationService webapp) { }
    public void setupServlet(Servlet servlet, String servletName, FilterManager filterManager) { throw new UnsupportedOperationException("skeleton"); }
    public ServletInvoker() {}
    public void service(javax.servlet.ServletRequest p0, javax.servlet.ServletResponse p1) throws javax.servlet.ServletException, java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
}
