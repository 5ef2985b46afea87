// Stand-in for the JCA connector container's module factory: this server build holds no connector container, so resource adapters are logged and skipped.
package jrun.connector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;

public class J2EEConnectorFactory extends J2EEModuleFactory {
    public J2EEConnectorFactory() {
        addMandatoryFingerPrint("META-INF/ra.xml");
    }

    public String getObjectName() { return "J2EEConnectorFactory"; }

    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning("No connector container in this server: resource adapter " + deploymentOrigin + " skipped");
        return new ArrayList();
    }

    /** A connector module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }
}
