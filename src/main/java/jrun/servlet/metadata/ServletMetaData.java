package jrun.servlet.metadata;

import java.util.Iterator;

public class ServletMetaData {
    public ServletMetaData() { }
    public String getServletName() { throw new UnsupportedOperationException("skeleton"); }
    public void setServletName(String name) { throw new UnsupportedOperationException("skeleton"); }
    public String getServletClass() { throw new UnsupportedOperationException("skeleton"); }
    public void setServletClass(String className) { throw new UnsupportedOperationException("skeleton"); }
    public String getJSPFile() { throw new UnsupportedOperationException("skeleton"); }
    public void setDescription(String description) { throw new UnsupportedOperationException("skeleton"); }
    public void addInitParam(InitParamMetaData param) { throw new UnsupportedOperationException("skeleton"); }
    public InitParamMetaData getInitParam(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getInitParams() { throw new UnsupportedOperationException("skeleton"); }
    public boolean hasLoadOnStartup() { throw new UnsupportedOperationException("skeleton"); }
    public int getLoadOnStartup() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getSecurityRoleRefs() { throw new UnsupportedOperationException("skeleton"); }
}
