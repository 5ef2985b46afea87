/*
 * Reads the META-INF/jrun.xml of one service module and hands each service entry to JRun.create,
 * then returns the list passed to those calls. While the descriptor is read, the context class
 * loader is a new URLClassLoader over the module URL, placed under the previous loader. The
 * previous loader is put back on success and on failure. A module that is not a local directory is
 * first expanded into the temporary directory and read from there. Any failure is rethrown as a
 * DeploymentException.
 */
package solberel.service;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactory;
import solberel.kernel.JRun;
import solberel.kernel.ServicePartition;
import solberel.kernel.metadata.JRunServerMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.util.URLUtil;

/**
 * Factory of the jrun services an EAR lists (<ear>.jrun.xml, META-INF/jrun-application.xml): each names a folder or
 * archive of the EAR holding the service classes and a META-INF/jrun.xml of <service> entries, which run under the EAR.
 */
public class ServiceFactory extends J2EEModuleFactory {
    public String getObjectName() { return "ServiceFactory"; }

    public Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException {
        // No service partition is given; null is passed on as ea to every JRun.create call.
        return create(url, deploymentOrigin, name, null);
    }

    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ea) throws DeploymentException {
        List services = new ArrayList();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            // Code that looks up classes through the context loader can reach the module's
            // classes, and still falls back to the previous loader.
            thread.setContextClassLoader(new URLClassLoader(new URL[] { url }, previous));
            File dir = URLUtil.toFile(url);
            if (!dir.isDirectory())
                dir = URLUtil.makeExpandedLocalCopy(url, getTemporaryDirectory());
            JRunServerMetaData md = new JRunServerMetaData(new File(dir, "META-INF/jrun.xml"));
            for (Iterator i = md.getServices().iterator(); i.hasNext();)
                JRun.create((ServiceMetaData) i.next(), ea, server, services);
        } catch (Exception e) {
            // The origin and module name make the label, so a.ear and svc give a.ear!svc.
            throw new DeploymentException(deploymentOrigin + "!" + name, e);
        } finally {
            thread.setContextClassLoader(previous);
        }
        return services;
    }
}
