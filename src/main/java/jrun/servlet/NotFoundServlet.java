package jrun.servlet;

import javax.servlet.GenericServlet;

public class NotFoundServlet extends GenericServlet {
    public NotFoundServlet() { }
    public void service(javax.servlet.ServletRequest p0, javax.servlet.ServletResponse p1) throws javax.servlet.ServletException, java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
}
