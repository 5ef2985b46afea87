package jrun.servlet.metadata.jrunweb;

import java.util.Map;
import java.util.Properties;
import solberel.xml.PersistenceContext;

public class JRunWebAppMetaData {
    public String getUriCharacterEncoding() { throw new UnsupportedOperationException("skeleton"); }
    public void substituteVariables(Properties properties) { throw new UnsupportedOperationException("skeleton"); }
    public Map getVirtualPathMappings() { throw new UnsupportedOperationException("skeleton"); }
    public void setFoundContextRoot(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setContextRoot(String contextRoot) { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getReload() { throw new UnsupportedOperationException("skeleton"); }
    public void setReload(Boolean reload) { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getCompile() { throw new UnsupportedOperationException("skeleton"); }
    public void setCompile(Boolean compile) { throw new UnsupportedOperationException("skeleton"); }
    public PersistenceContext getPersistenceContext() { throw new UnsupportedOperationException("skeleton"); }
    public VirtualMappingMetaData getVirtualMapping(String resourcePath) { throw new UnsupportedOperationException("skeleton"); }
    public void removeVirtualMapping(String resourcePath) { throw new UnsupportedOperationException("skeleton"); }
    public void addVirtualMapping(VirtualMappingMetaData mapping) { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getLoadSystemClassesFirst() { throw new UnsupportedOperationException("skeleton"); }
    public SessionConfigMetaData getSessionConfigMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public JRunWebAppMetaData() {}
}
