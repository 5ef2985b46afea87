package jrun.servlet;

import java.net.URL;
import java.util.Set;
import javax.servlet.ServletContext;

public class JRunServletContext implements ServletContext {
    public JRunServletContext(WebApplicationService webapp) { }
    public WebApplication getWebApplication() { throw new UnsupportedOperationException("skeleton"); }
    public void start() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void stop() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public URL getResource(String path) { throw new UnsupportedOperationException("skeleton"); }
    public Set getResourcePaths(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setAttribute(String name, Object value) { throw new UnsupportedOperationException("skeleton"); }
    public JRunServletContext() {}
    public void log(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public void log(java.lang.String p0, java.lang.Throwable p1) { throw new UnsupportedOperationException("skeleton"); }
    public void log(java.lang.Exception p0, java.lang.String p1) { throw new UnsupportedOperationException("skeleton"); }
    public java.io.InputStream getResourceAsStream(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletContext getContext(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.Object getAttribute(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public int getMajorVersion() { throw new UnsupportedOperationException("skeleton"); }
    public int getMinorVersion() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getContextPath() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getMimeType(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.RequestDispatcher getNamedDispatcher(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.Servlet getServlet(java.lang.String p0) throws javax.servlet.ServletException { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getServlets() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getServletNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRealPath(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServerInfo() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getInitParameter(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getInitParameterNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getAttributeNames() { throw new UnsupportedOperationException("skeleton"); }
    public void removeAttribute(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServletContextName() { throw new UnsupportedOperationException("skeleton"); }
}
