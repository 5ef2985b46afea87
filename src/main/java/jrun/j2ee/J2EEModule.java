package jrun.j2ee;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import jrun.j2ee.metadata.J2EEMetaData;
import solberel.kernel.ServicePartition;
import solberel.resource.ResourceManager;
import solberel.util.FileUtils;

/** A deployed module (web application, EAR, ...): created by a J2EEModuleFactory, driven by the deployer. */
public abstract class J2EEModule extends ServicePartition {
    private J2EEMetaData j2eeMetaData;
    private ClassLoader classLoader;

    /** Called by the deployer after start; the module is in service at its end. */
    public void postStart() throws Exception { }

    public void setJ2EEMetaData(J2EEMetaData metaData) { j2eeMetaData = metaData; }
    public J2EEMetaData getJ2EEMetaData() { return j2eeMetaData; }

    /** The values of {variables} in descriptors. */
    public Properties getServerProperties() { return System.getProperties(); }

    /** Names the module after the URL it was deployed from, unless its factory already named it. */
    public void setName(URL url) {
        if (getName() == null)
            setName(FileUtils.extractPrefix(url.getPath()));
    }

    public ResourceManager getResourceManager(String root) { return new ResourceManager(root); }
    public ClassLoader getClassLoader() { return classLoader; }
    public void setClassLoader(ClassLoader loader) { classLoader = loader; }

    /** ejb-links resolve against the EJB container, which this server build does not hold. */
    public void resolveEJBLinks(Iterator refs) throws Exception { }

    /** The EJB modules of the same EAR; none exist without an EJB container. */
    public void setEJBPeers(Collection ejbs) { }
}
