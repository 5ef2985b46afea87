package jrun.jsp;

import javax.servlet.Servlet;

import jrun.servlet.JRunServletPool;

/** Up to max instances of a SingleThreadModel page, each serving one request at a time. */
public class SingleThreadModelServletPool extends JRunServletPool
{
    public SingleThreadModelServletPool(int max, Servlet servlet, Class servletClass)
    {
        super(max, servlet, servletClass);
    }
}
