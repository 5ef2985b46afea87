package solberel.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;
import solberel.kernel.ServicePartition;

// Factory of the jrun services an EAR lists (<ear>.jrun.xml, META-INF/jrun-application.xml). It has no finger
// print, so no stand-alone deployment picks it; this server build runs no EAR-level services: they are logged and skipped.
public class ServiceFactory extends J2EEModuleFactory {
    public String getObjectName() { return "ServiceFactory"; }

    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning("EAR services are not run by this server: " + name + " of " + deploymentOrigin + " skipped");
        return new ArrayList();
    }

    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ea) {
        return create(url, deploymentOrigin, name);
    }
}
