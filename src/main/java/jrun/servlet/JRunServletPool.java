/*
 * Shares a pool of instances of one servlet class among requests, lending each instance to one
 * request at a time. init must run first: it stores the config and registers the given instance as
 * both the first created and the first idle one. service borrows under the pool's lock, runs the
 * instance outside it, and returns it with notify. destroy ends every created instance.
 */
package jrun.servlet;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves a SingleThreadModel servlet: each request borrows an idle
 * instance, a new one is made while fewer than max exist, else it waits.
 */
public class JRunServletPool implements Servlet {
    private final int max;
    private final Servlet first;
    private final Class servletClass;
    private final LinkedList idle = new LinkedList();
    private final LinkedList all = new LinkedList();
    private ServletConfig config;
    private int count;

    public JRunServletPool(int max, Servlet first, Class servletClass) {
        this.max = max;
        this.first = first;
        this.servletClass = servletClass;
    }

    /** The first instance, whose class tells whether the pool is current. */
    public Servlet getServlet() {
        return first;
    }

    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        first.init(config);
        all.add(first);
        idle.add(first);
        count = 1;
    }

    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        Servlet s = borrow();
        try {
            s.service(request, response);
        } finally {
            synchronized (this) {
                idle.add(s);
                notify();
            }
        }
    }

    private Servlet borrow() throws ServletException {
        synchronized (this) {
            // count includes borrowed instances, so a wait happens only when none is idle and max
            // exist; an interruption ends the request with an exception.
            while (idle.isEmpty() && count >= max) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new ServletException(e);
                }
            }
            if (!idle.isEmpty())
                return (Servlet) idle.removeFirst();
            // The slot is reserved under the lock, but construction and init run outside it, so a
            // slow init does not block returns.
            count++;
        }
        try {
            Servlet s = (Servlet) servletClass.newInstance();
            s.init(config);
            synchronized (this) {
                all.add(s);
            }
            return s;
        } catch (Exception e) {
            synchronized (this) {
                // A failed creation frees its slot and wakes one waiter, which may then try to
                // create an instance.
                count--;
                notify();
            }
            throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
        }
    }

    /**
     * all holds every instance created, idle or lent out, so each is destroyed once and both lists
     * are then emptied.
     */
    public synchronized void destroy() {
        for (int i = 0; i < all.size(); i++)
            ((Servlet) all.get(i)).destroy();
        all.clear();
        idle.clear();
    }

    public ServletConfig getServletConfig() { return config; }
    public String getServletInfo() { return first.getServletInfo(); }
}
