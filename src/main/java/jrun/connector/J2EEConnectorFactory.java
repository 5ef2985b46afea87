// Stand-in for the JCA connector container's module factory: this server build holds no connector container, so resource adapters are logged and skipped.
package jrun.connector;

import java.net.URL;
import java.util.Collection;

import jrun.j2ee.StandInModuleFactory;

public class J2EEConnectorFactory extends StandInModuleFactory {
    public J2EEConnectorFactory() {
        addMandatoryFingerPrint("META-INF/ra.xml");
    }

    public String getObjectName() { return "J2EEConnectorFactory"; }

    /** A connector module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }
}
