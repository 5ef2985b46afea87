/*
 * Holds one servlet element of web.xml: name, class, optional jsp-file, init parameters in
 * document order, load-on-startup as a nullable Integer, and optional security-role-refs.
 * WebAppMetaData's reader sets jspFile, loadOnStartup and securityRoleRefs directly, and
 * WebAppMetaData sorts servlets for startup by load-on-startup and then by name.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServletMetaData {
    private String servletName;
    private String servletClass;
    String jspFile;
    Integer loadOnStartup;
    private List initParams = new ArrayList();
    List securityRoleRefs;

    public String getServletName() { return servletName; }
    public void setServletName(String name) { servletName = name; }
    public String getServletClass() { return servletClass; }
    public void setServletClass(String className) { servletClass = className; }
    public String getJSPFile() { return jspFile; }
    /** Nothing reads a servlet's description. */
    public void setDescription(String description) { }
    public void addInitParam(InitParamMetaData param) { initParams.add(param); }

    /**
     * Searches the parameters in order and returns the first whose name equals the one given, or
     * null when no parameter has that name.
     */
    public InitParamMetaData getInitParam(String name) {
        for (Iterator i = initParams.iterator(); i.hasNext();) {
            InitParamMetaData p = (InitParamMetaData) i.next();
            if (p.getParamName().equals(name))
                return p;
        }
        return null;
    }

    public Iterator getInitParams() { return initParams.iterator(); }
    /** False when load-on-startup is absent or negative. */
    public boolean hasLoadOnStartup() { return loadOnStartup != null && loadOnStartup.intValue() >= 0; }
    /**
     * Returns -1 when load-on-startup is absent, but a negative value passes through: -2 gives -2
     * here while hasLoadOnStartup is false, and 3 gives 3 with hasLoadOnStartup true.
     */
    public int getLoadOnStartup() { return loadOnStartup == null ? -1 : loadOnStartup.intValue(); }
    /** SecurityRoleRefMetaData of this servlet, or null. */
    public Iterator getSecurityRoleRefs() { return securityRoleRefs == null ? null : securityRoleRefs.iterator(); }
}
