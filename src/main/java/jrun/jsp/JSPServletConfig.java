package jrun.jsp;

import java.util.Hashtable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JSPServletConfig implements ServletConfig {
    public JSPServletConfig(String name, ServletContext context, Hashtable initParams) { }
    public JSPServletConfig() {}
    public java.lang.String getServletName() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletContext getServletContext() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getInitParameter(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getInitParameterNames() { throw new UnsupportedOperationException("skeleton"); }
}
