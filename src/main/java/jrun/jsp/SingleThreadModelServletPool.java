package jrun.jsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Up to max instances of a SingleThreadModel page, each serving one request at a time. */
public class SingleThreadModelServletPool implements Servlet
{
    private final int max;
    private final Class servletClass;
    private final List all = new ArrayList();
    private final Stack idle = new Stack();
    private ServletConfig config;

    public SingleThreadModelServletPool(int max, Servlet servlet, Class servletClass)
    {
        this.max = max;
        this.servletClass = servletClass;
        all.add(servlet);
        idle.push(servlet);
    }

    public void init(ServletConfig config) throws ServletException
    {
        this.config = config;
        for (int i = 0; i < all.size(); i++)
            ((Servlet) all.get(i)).init(config);
    }

    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {
        Servlet s = borrow();
        try
        {
            s.service(req, res);
        }
        finally
        {
            synchronized (this)
            {
                idle.push(s);
                notify();
            }
        }
    }

    private synchronized Servlet borrow() throws ServletException
    {
        while (idle.isEmpty())
        {
            if (all.size() < max)
            {
                try
                {
                    Servlet s = (Servlet) servletClass.newInstance();
                    s.init(config);
                    all.add(s);
                    return s;
                }
                catch (InstantiationException e)
                {
                    throw new ServletException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ServletException(e);
                }
            }
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new ServletException(e);
            }
        }
        return (Servlet) idle.pop();
    }

    public synchronized void destroy()
    {
        for (int i = 0; i < all.size(); i++)
            ((Servlet) all.get(i)).destroy();
        all.clear();
        idle.clear();
    }

    public ServletConfig getServletConfig()
    {
        return config;
    }

    public String getServletInfo()
    {
        return ((Servlet) all.get(0)).getServletInfo();
    }
}
