package jrun.j2ee;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import jrun.j2ee.metadata.J2EEMetaData;
import solberel.kernel.ServiceMBean;
import solberel.logger.Logger;
import solberel.resource.ResourceManager;

public abstract class J2EEModule {
    public J2EEModule() { }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void start() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void postStart() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void stop() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void setJ2EEMetaData(J2EEMetaData metaData) { throw new UnsupportedOperationException("skeleton"); }
    public J2EEMetaData getJ2EEMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public void updateStatus(int status) { throw new UnsupportedOperationException("skeleton"); }
    public int getStatus() { throw new UnsupportedOperationException("skeleton"); }
    public Properties getServerProperties() { throw new UnsupportedOperationException("skeleton"); }
    public void addService(ServiceMBean service, ObjectName name) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void removeService(ServiceMBean service) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void setName(URL url) { throw new UnsupportedOperationException("skeleton"); }
    public String getDomainName() { throw new UnsupportedOperationException("skeleton"); }
    public ResourceManager getResourceManager(String root) { throw new UnsupportedOperationException("skeleton"); }
    public ObjectInstance findObjectInstance(String name, boolean flag) { throw new UnsupportedOperationException("skeleton"); }
    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public ClassLoader getClassLoader() { throw new UnsupportedOperationException("skeleton"); }
    public void setClassLoader(ClassLoader loader) { throw new UnsupportedOperationException("skeleton"); }
    public void resolveEJBLinks(Iterator refs) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void setEJBPeers(Collection ejbs) { throw new UnsupportedOperationException("skeleton"); }
    public String getServerName() { throw new UnsupportedOperationException("skeleton"); }
    public String getName() { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
}
