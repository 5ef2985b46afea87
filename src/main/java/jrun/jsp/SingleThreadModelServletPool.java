package jrun.jsp;

import javax.servlet.Servlet;

public class SingleThreadModelServletPool implements Servlet {
    public SingleThreadModelServletPool(int size, Servlet servlet, Class servletClass) { }
    public SingleThreadModelServletPool() {}
    public void init(javax.servlet.ServletConfig p0) throws javax.servlet.ServletException { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() { throw new UnsupportedOperationException("skeleton"); }
    public void service(javax.servlet.ServletRequest p0, javax.servlet.ServletResponse p1) throws javax.servlet.ServletException, java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletConfig getServletConfig() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServletInfo() { throw new UnsupportedOperationException("skeleton"); }
}
