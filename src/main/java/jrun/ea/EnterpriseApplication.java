/*
 * Represents an EAR as a service partition holding its modules in the order addModules received
 * them. init and start run the application's own step first and then each module's. postStart
 * reaches only the members that are J2EEModules. stop and destroy walk the modules last to first,
 * logging rather than propagating each module's failure, and only then stop or destroy the
 * application itself.
 */
package jrun.ea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jrun.ea.metadata.ApplicationMetaData;
import jrun.ejb.EJBContainer;
import jrun.j2ee.J2EEModule;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceMBean;
import solberel.kernel.ServicePartition;

/** An EAR: its lifecycle drives its modules and services, in application.xml order (stop and destroy in reverse). */
public class EnterpriseApplication extends J2EEModule {
    private final List modules = new ArrayList();

    /** Names the application after its display-name, made fit for an ObjectName. */
    public void setName(String displayName, String deploymentOrigin) {
        // Replaces each comma, equals sign, colon, double quote, asterisk, question mark and
        // newline with an underscore; for example "Shop: EU" becomes "Shop_ EU". deploymentOrigin
        // is ignored.
        setName(displayName.replaceAll("[,=:\"*?\\n]", "_"));
    }

    // The factory hands over the origin and application.xml; nothing here reads them.
    public void setDeploymentOrigin(String deploymentOrigin) { }
    public void setApplicationMetaData(ApplicationMetaData appMD) { }
    public void addModules(Collection modules) { this.modules.addAll(modules); }
    public Iterator getModules() { return modules.iterator(); }

    public Collection getEJBModules() {
        Collection ejbs = new ArrayList();
        for (Iterator i = modules.iterator(); i.hasNext();) {
            Object m = i.next();
            if (m instanceof EJBContainer)
                ejbs.add(m);
        }
        return ejbs;
    }

    public void init() throws Exception {
        super.init();
        for (Iterator i = modules.iterator(); i.hasNext();)
            ((ServiceMBean) i.next()).init();
    }

    public void start() throws Exception {
        super.start();
        for (Iterator i = modules.iterator(); i.hasNext();)
            ((ServiceMBean) i.next()).start();
    }

    public void postStart() throws Exception {
        for (Iterator i = modules.iterator(); i.hasNext();) {
            Object m = i.next();
            if (m instanceof J2EEModule) ((J2EEModule) m).postStart();
        }
    }

    public void stop() throws Exception {
        stopModules(false);
        super.stop();
    }

    /** Destroys the modules, then unregisters the application. */
    public void destroy() throws Exception {
        stopModules(true);
        modules.clear();
        super.destroy();
    }

    private void stopModules(boolean destroy) {
        // Runs last to first, so modules added later are handled before earlier ones; because each
        // exception is caught and logged, one failing module does not keep the rest from being
        // handled.
        for (int i = modules.size() - 1; i >= 0; i--) {
            ServiceAdapter m = (ServiceAdapter) modules.get(i);
            try {
                // When destroying, a module with status above zero is destroyed; one at zero or
                // below is only removed from its parent partition.
                if (!destroy) m.stop();
                else if (m.getStatus() > 0) m.destroy();
                else ((ServicePartition) m.getParentService()).removeService(m);
            } catch (Exception e) {
                getLogger().logError(e);
            }
        }
    }
}
