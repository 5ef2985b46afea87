/*
 * Gives a servlet its name, context and init parameters, copying the parameters from the
 * application's metadata once, at construction.
 */
package jrun.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ServletMetaData;

/** The ServletConfig of a servlet: its name and its web.xml init-params. */
public class JRunServletConfig implements ServletConfig {
    private final WebApplicationService webapp;
    private final String servletName;
    private final Hashtable params = new Hashtable();

    public JRunServletConfig(WebApplicationService webapp, String servletName) {
        this.webapp = webapp;
        this.servletName = servletName;
        ServletMetaData md = webapp.getWebAppMetaData().getServlet(servletName);
        // A servlet without metadata gets no parameters rather than an error.
        if (md != null) {
            for (Iterator i = md.getInitParams(); i.hasNext();) {
                InitParamMetaData p = (InitParamMetaData) i.next();
                // Duplicate parameter names keep the last value; later metadata changes are not
                // seen.
                params.put(p.getParamName(), p.getParamValue());
            }
        }
    }

    public WebApplication getWebApplication() { return webapp; }
    public String getServletName() { return servletName; }
    /**
     * The context is fetched from the application on each call.
     */
    public ServletContext getServletContext() { return webapp.getServletContext(); }
    /**
     * An unknown name returns null.
     */
    public String getInitParameter(String name) { return (String) params.get(name); }
    public Enumeration getInitParameterNames() { return params.keys(); }
}
