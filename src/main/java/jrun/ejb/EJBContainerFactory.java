// Stand-in for the EJB container's module factory: this server build holds no EJB container, so EJB modules are logged and skipped.
package jrun.ejb;

import java.net.URL;
import java.util.Collection;

import jrun.j2ee.StandInModuleFactory;
import solberel.kernel.ServicePartition;

public class EJBContainerFactory extends StandInModuleFactory {
    public EJBContainerFactory() {
        addMandatoryFingerPrint("META-INF/ejb-jar.xml");
    }

    public String getObjectName() { return "EJBContainerFactory"; }

    /** An EJB module of an EAR. */
    public Collection create(URL url, String deploymentOrigin, String name, ServicePartition ear, URL altDD) {
        return create(url, deploymentOrigin + "!" + name, name);
    }

    /** Set by EnterpriseApplicationFactory when IIOP is on; nothing to serve it here. */
    public void setIIOP(boolean iiop) { }
}
