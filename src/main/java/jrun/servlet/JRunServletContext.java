/*
 * Implements the application's servlet context mostly by delegating to the web application, which
 * supplies resources, real paths, MIME types, dispatchers, logging and other contexts. Attributes
 * live in a table here, and each change is reported to the application's attribute listeners.
 * start and stop tell its context listeners about the life cycle. Init parameters are the
 * metadata's context-param map, kept by reference.
 */
package jrun.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import solberel.resource.Resource;

/** The ServletContext of a web application. */
public class JRunServletContext implements ServletContext {
    private final WebApplicationService webapp;
    private final Hashtable attributes = new Hashtable();
    private final Map params;

    public JRunServletContext(WebApplicationService webapp) {
        this.webapp = webapp;
        this.params = webapp.getWebAppMetaData().getContextParams();
    }

    public WebApplication getWebApplication() { return webapp; }

    /** Tells the context listeners that the application is ready. */
    public void start() throws Exception {
        Vector listeners = webapp.getServletContextListeners();
        // Each listener gets its own event; an exception from one stops the loop and leaves the
        // rest uninformed.
        for (int i = 0; listeners != null && i < listeners.size(); i++)
            ((ServletContextListener) listeners.get(i)).contextInitialized(new ServletContextEvent(this));
    }

    /** Tells the context listeners, in reverse order, that the application ends. */
    public void stop() throws Exception {
        Vector listeners = webapp.getServletContextListeners();
        // Starting at size - 1 and counting down gives reverse order, so the listener started
        // first ends last; a null list starts at -1 and skips the loop.
        for (int i = listeners == null ? -1 : listeners.size() - 1; i >= 0; i--)
            ((ServletContextListener) listeners.get(i)).contextDestroyed(new ServletContextEvent(this));
    }

    public URL getResource(String path) {
        Resource r = webapp.getResource(path);
        // A path with no resource gives null; otherwise the application turns the resource into a
        // URL.
        return r == null ? null : webapp.getURL(r);
    }

    public InputStream getResourceAsStream(String path) {
        try {
            return webapp.getResourceAsStream(path);
        } catch (IOException ex) {
            // A read failure looks like a missing resource to the caller.
            return null;
        }
    }

    public Set getResourcePaths(String path) {
        // Listings and real paths come straight from the application's resource manager field.
        return webapp.resourceManager.getResourcePaths(path);
    }

    public String getRealPath(String path) {
        return webapp.resourceManager.getRealPath(path);
    }

    public Object getAttribute(String name) { return attributes.get(name); }
    public Enumeration getAttributeNames() { return attributes.keys(); }

    public void setAttribute(String name, Object value) {
        // A null value removes the attribute, with removal events, as the servlet spec asks.
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old = attributes.put(name, value);
        Vector listeners = webapp.getServletContextAttributeListeners();
        for (int i = 0; listeners != null && i < listeners.size(); i++) {
            ServletContextAttributeListener l = (ServletContextAttributeListener) listeners.get(i);
            // The replaced event carries the old value, not the new one.
            if (old == null)
                l.attributeAdded(new ServletContextAttributeEvent(this, name, value));
            else
                l.attributeReplaced(new ServletContextAttributeEvent(this, name, old));
        }
    }

    public void removeAttribute(String name) {
        Object old = attributes.remove(name);
        Vector listeners = webapp.getServletContextAttributeListeners();
        // Removing an absent name tells no listener.
        for (int i = 0; old != null && listeners != null && i < listeners.size(); i++)
            ((ServletContextAttributeListener) listeners.get(i))
                .attributeRemoved(new ServletContextAttributeEvent(this, name, old));
    }

    public String getInitParameter(String name) { return (String) params.get(name); }
    public Enumeration getInitParameterNames() { return Collections.enumeration(params.keySet()); }

    public ServletContext getContext(String uripath) {
        // The engine maps uripath to an application; no mapping gives null.
        WebAppMapping m = webapp.getServletEngine().getWebAppMapping(uripath, null);
        return m == null ? null : m.getWebApplication().getServletContext();
    }

    public String getContextPath() { return webapp.getContextPath(); }
    public String getServletContextName() { return webapp.getWebAppMetaData().getDisplayName(); }
    public String getMimeType(String file) { return webapp.getMimeType(file); }
    public RequestDispatcher getRequestDispatcher(String path) { return webapp.getRequestDispatcher(path); }
    public RequestDispatcher getNamedDispatcher(String name) { return webapp.getNamedDispatcher(name); }
    /**
     * These report Servlet API 2.3.
     */
    public int getMajorVersion() { return 2; }
    public int getMinorVersion() { return 3; }
    public String getServerInfo() { return "JRun/4.0"; }
    /**
     * Plain messages log at info level, and messages with a throwable at error level.
     */
    public void log(String msg) { webapp.getLogger().logInfo(msg); }
    public void log(String msg, Throwable t) { webapp.getLogger().logError(msg, t); }
    /**
     * The deprecated form only swaps its arguments and logs as an error.
     */
    public void log(Exception e, String msg) { log(msg, e); }

    /** Deprecated since Servlet 2.1: no servlets are handed out. */
    public Servlet getServlet(String name) { return null; }
    public Enumeration getServlets() { return Collections.enumeration(Collections.EMPTY_LIST); }
    public Enumeration getServletNames() { return Collections.enumeration(Collections.EMPTY_LIST); }
}
