/*
 * Fixed ServletConfig built from a name, a context and an init-parameter table. A null table
 * becomes an empty one, so getInitParameter then returns null and getInitParameterNames an empty
 * enumeration rather than failing.
 */
package jrun.jsp;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class JSPServletConfig implements ServletConfig
{
    private final String name;
    private final ServletContext context;
    private final Hashtable initParams;

    public JSPServletConfig(String name, ServletContext context, Hashtable initParams)
    {
        this.name = name;
        this.context = context;
        this.initParams = initParams == null ? new Hashtable() : initParams;
    }

    public String getServletName()
    {
        return name;
    }

    public ServletContext getServletContext()
    {
        return context;
    }

    public String getInitParameter(String name)
    {
        return (String) initParams.get(name);
    }

    public Enumeration getInitParameterNames()
    {
        return initParams.keys();
    }
}
