package jrun.servlet;

import javax.servlet.ServletConfig;

public class JRunServletConfig implements ServletConfig {
    public JRunServletConfig(WebApplicationService webapp, String servletName) { }
    public WebApplication getWebApplication() { throw new UnsupportedOperationException("skeleton"); }
    public JRunServletConfig() {}
    public java.lang.String getServletName() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletContext getServletContext() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getInitParameter(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getInitParameterNames() { throw new UnsupportedOperationException("skeleton"); }
}
