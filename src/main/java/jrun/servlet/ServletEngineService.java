package jrun.servlet;

import solberel.kernel.ServiceMBean;
import solberel.kernel.ServicePartition;

/**
 * The ":service=ServletEngineService" MBean: holds the ServletEngine that the
 * connectors dispatch to and the web applications register with.
 */
public class ServletEngineService extends ServicePartition {
    private final ServletEngine engine = new ServletEngine(this);

    public ServletEngine getServletEngine() {
        return engine;
    }

    /** Removes a web application: it no longer receives requests. */
    public void removeService(ServiceMBean service) throws Exception {
        engine.removeWebApplication(service);
        super.removeService(service);
    }
}
