package jrun.deployment;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import jrun.j2ee.J2EEModuleFactory;

/** A deployed (or failed) URL, with what the deployer needs to notice it change or go. */
public abstract class WatchedDeployment {
    private final URL url;
    private final Collection modules;
    private final J2EEModuleFactory factory;
    private final File tempFile;

    WatchedDeployment(URL url, Collection modules, J2EEModuleFactory factory, File tempFile) {
        this.url = url;
        this.modules = modules;
        this.factory = factory;
        this.tempFile = tempFile;
    }

    /** The modules, or null if the deployment failed. */
    public Iterator getJ2EEModules() { return modules == null ? null : modules.iterator(); }
    public URL getURL() { return url; }
    public J2EEModuleFactory getFactory() { return factory; }
    public File getTempFile() { return tempFile; }
    public abstract boolean changed();
    public abstract boolean exists();
    public String toString() { return url.toString(); }
}
