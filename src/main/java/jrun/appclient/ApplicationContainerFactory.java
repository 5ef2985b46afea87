// Stand-in for the application-client container's module factory: this server build holds no client container, so client modules are logged and skipped.
package jrun.appclient;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;
import solberel.kernel.ServicePartition;

public class ApplicationContainerFactory extends J2EEModuleFactory {
    public ApplicationContainerFactory() {
        addMandatoryFingerPrint("META-INF/application-client.xml");
    }

    public String getObjectName() { return "ApplicationContainerFactory"; }

    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning("No application-client container in this server: client module " + deploymentOrigin + " skipped");
        return new ArrayList();
    }

    /** A client module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ear, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }
}
