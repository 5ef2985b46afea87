// Stand-in for the EJB container's module factory: this server build holds no EJB container, so EJB modules are logged and skipped.
package jrun.ejb;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;
import solberel.kernel.ServicePartition;

public class EJBContainerFactory extends J2EEModuleFactory {
    public EJBContainerFactory() {
        addMandatoryFingerPrint("META-INF/ejb-jar.xml");
    }

    public String getObjectName() { return "EJBContainerFactory"; }

    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning("No EJB container in this server: EJB module " + deploymentOrigin + " skipped");
        return new ArrayList();
    }

    /** An EJB module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ear, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }

    /** Set by EnterpriseApplicationFactory when IIOP is on; nothing to serve it here. */
    public void setIIOP(boolean iiop) { }
}
