package jrun.j2ee;

import java.net.URL;
import java.util.Collection;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import jrun.deployment.DeploymentException;
import solberel.logger.Logger;

public abstract class J2EEModuleFactory {
    protected MBeanServer server;
    public J2EEModuleFactory() { }
    public Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException { throw new UnsupportedOperationException("skeleton"); }
    public String getObjectName() { throw new UnsupportedOperationException("skeleton"); }
    public void setDomainName(String domainName) { throw new UnsupportedOperationException("skeleton"); }
    public Collection getResources(URL url) { throw new UnsupportedOperationException("skeleton"); }
    public void cacheResource(URL url, URL resource) { throw new UnsupportedOperationException("skeleton"); }
    public void clearResources(URL url) { throw new UnsupportedOperationException("skeleton"); }
    public boolean matchesFingerPrints(URL url, URL originURL) { throw new UnsupportedOperationException("skeleton"); }
    public void addMandatoryFingerPrint(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setTemporaryDirectory(String dir) { throw new UnsupportedOperationException("skeleton"); }
    public String getTemporaryDirectory() { throw new UnsupportedOperationException("skeleton"); }
    public void setPersistXML(boolean persist) { throw new UnsupportedOperationException("skeleton"); }
    public void setValidateXML(boolean validate) { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
    public ObjectInstance findObjectInstance(String name, boolean flag) { throw new UnsupportedOperationException("skeleton"); }
    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void register(J2EEModule module, String domainName, String name) { throw new UnsupportedOperationException("skeleton"); }
    public URL getResource(URL url, String path) { throw new UnsupportedOperationException("skeleton"); }
    public URL getResource(URL url, ClassLoader loader, String path) { throw new UnsupportedOperationException("skeleton"); }
}
