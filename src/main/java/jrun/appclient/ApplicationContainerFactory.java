// Stand-in for the application-client container's module factory: this server build holds no client container, so client modules are logged and skipped.
package jrun.appclient;

import java.net.URL;
import java.util.Collection;

import jrun.j2ee.StandInModuleFactory;
import solberel.kernel.ServicePartition;

public class ApplicationContainerFactory extends StandInModuleFactory {
    public ApplicationContainerFactory() {
        addMandatoryFingerPrint("META-INF/application-client.xml");
    }

    public String getObjectName() { return "ApplicationContainerFactory"; }

    /** A client module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ear, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }
}
