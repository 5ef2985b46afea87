package jrun.j2ee;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.management.ObjectName;
import jrun.deployment.DeploymentException;
import solberel.kernel.ServiceAdapter;
import solberel.util.NullClassLoader;
import solberel.util.URLUtil;

/**
 * Makes modules of one kind. The deployer picks the first factory whose
 * finger prints (paths) all exist in a deployment; the descriptors a factory
 * reads are recorded per module URL so that the deployer can watch them.
 */
public abstract class J2EEModuleFactory extends ServiceAdapter {
    private final List fingerPrints = new ArrayList();
    private final Map resources = new HashMap();
    private String temporaryDirectory;

    /** The modules (not yet initialised) deployed from url. */
    public abstract Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException;

    /** The service name the factory is registered and looked up under. */
    public abstract String getObjectName();

    public void addMandatoryFingerPrint(String path) { fingerPrints.add(path); }

    public boolean matchesFingerPrints(URL url, URL originURL) {
        for (Iterator i = fingerPrints.iterator(); i.hasNext();) {
            if (find(url, null, (String) i.next()) == null)
                return false;
        }
        return !fingerPrints.isEmpty();
    }

    /** The entry path of the directory or archive at url, or null; recorded for url. */
    public URL getResource(URL url, String path) {
        URL resource = find(url, null, path);
        if (resource != null)
            cacheResource(url, resource);
        return resource;
    }

    /** A resource of loader, or null; recorded for url. */
    public URL getResource(URL url, ClassLoader loader, String path) {
        URL resource = find(url, loader, path);
        if (resource != null)
            cacheResource(url, resource);
        return resource;
    }

    private static URL find(URL url, ClassLoader loader, String path) {
        try {
            if (loader != null)
                return loader.getResource(path);
            File dir = URLUtil.toFile(url);
            if (dir.isDirectory()) {
                File f = new File(dir, path);
                return f.exists() ? f.toURI().toURL() : null;
            }
            URLClassLoader archive = new URLClassLoader(new URL[] { url }, NullClassLoader.getNullClassLoader());
            try {
                return archive.findResource(path);
            } finally {
                archive.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The live collection of resources recorded for url, or null. */
    public Collection getResources(URL url) {
        synchronized (resources) {
            return (Collection) resources.get(url.toString());
        }
    }

    public void cacheResource(URL url, URL resource) {
        synchronized (resources) {
            Collection c = (Collection) resources.get(url.toString());
            if (c == null)
                resources.put(url.toString(), c = new ArrayList());
            if (!c.contains(resource))
                c.add(resource);
        }
    }

    public void clearResources(URL url) {
        synchronized (resources) {
            resources.remove(url.toString());
        }
    }

    public void setTemporaryDirectory(String dir) { temporaryDirectory = dir; }
    public String getTemporaryDirectory() { return temporaryDirectory; }
    /** Descriptors are never written back. */
    public void setPersistXML(boolean persist) { }
    /** Descriptors are read without validation (their DTDs are not fetched). */
    public void setValidateXML(boolean validate) { }

    /** Registers module as domainName:service=name. */
    public void register(J2EEModule module, String domainName, String name) throws DeploymentException {
        try {
            module.setDomainName(domainName);
            server.registerMBean(module, new ObjectName(domainName, "service", name));
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }
}
