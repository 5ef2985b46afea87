/*
 * Keeps a locked list of child services. Adding one sets its parent, registers it and records it;
 * removing one drops it and unregisters ServiceAdapter children.
 */
package solberel.kernel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.management.ObjectName;

/** A service with child services; lifecycle calls never cascade to the children. */
public class ServicePartition extends ServiceAdapter {
    private final List services = new ArrayList();

    public void addService(ServiceMBean service, ObjectName name) throws Exception {
        service.setParentService(this);
        // Registration comes before the list update, so a child that fails to register is never
        // listed.
        server.registerMBean(service, name);
        synchronized (services) {
            services.add(service);
        }
    }

    public void removeService(ServiceMBean service) throws Exception {
        synchronized (services) {
            services.remove(service);
        }
        if (service instanceof ServiceAdapter) ((ServiceAdapter) service).unregister();
    }

    public Iterator getServices() {
        synchronized (services) {
            // Iterates over a snapshot, so callers need no lock and do not see later changes.
            return new ArrayList(services).iterator();
        }
    }
}
