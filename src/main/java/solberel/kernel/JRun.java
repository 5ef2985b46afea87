/*
 * Runs one server per JVM through static state. main reads the descriptor and creates every
 * service depth-first, setting attributes from the descriptor. It then calls init on each created
 * service and start only on those whose init succeeded, logging each failure without stopping the
 * rest. A thread that sleeps until interrupted is started, and a shutdown hook calls stop. stop
 * reverses this: it stops, then destroys the services in reverse creation order, fires a server
 * event, unregisters MBeans that were absent at start, and interrupts the thread and removes the
 * hook. Both methods synchronize on the class.
 */
package solberel.kernel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.JRunServerMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.logger.Logger;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/** The server: java solberel.kernel.JRun <serverRootDir> [serverName] starts the services of <root>/SERVER-INF/jrun.xml. */
public class JRun {
    private static final Logger logger = new Logger("JRun");
    /**
     * Services in creation order with parents before children, so the reverse walk in stop handles
     * children before their parents.
     */
    private static final List services = new ArrayList();
    /**
     * ObjectNames with a service key that existed before this start; stop unregisters only names
     * absent from this set.
     */
    private static Set namesBefore;
    private static JRunServiceDeployer deployer;
    private static Thread keepAlive;
    private static Thread hook;

    public static String getServerName() { return System.getProperty("jrun.server.name", "default"); }
    public static String getServerRootDirectory() { return System.getProperty("jrun.server.rootdir", "."); }

    public static synchronized void main(String[] args) throws Exception {
        // Calling main again in the same JVM restarts: the running server is stopped first.
        if (deployer != null) stop();
        long begin = System.currentTimeMillis();
        File root = new File(args.length > 0 ? args[0] : getServerRootDirectory()).getCanonicalFile();
        // Published as system properties because getServerName and getServerRootDirectory read
        // them back; when args has no server name, it resets to default rather than keeping an
        // earlier value.
        System.setProperty("jrun.server.rootdir", root.getPath());
        System.setProperty("jrun.server.name", args.length > 1 ? args[1] : "default");
        // A JNDI factory given on the command line is kept.
        if (System.getProperty("java.naming.factory.initial") == null) {
            System.setProperty("java.naming.factory.initial", "jrun.naming.NamingContextFactory");
        }
        logger.logInfo(RB.getString(JRun.class, "JRun.Starting", getServerName(), root));
        JRunServerMetaData descriptor = new JRunServerMetaData(new File(root, "SERVER-INF/jrun.xml"));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Matches names in any domain whose key list includes service, e.g. :service=Foo and
        // web:service=Bar.
        namesBefore = server.queryNames(new ObjectName("*:service=*,*"), null);
        deployer = new JRunServiceDeployer();
        server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        for (Iterator i = descriptor.getServices().iterator(); i.hasNext();) create((ServiceMetaData) i.next(), null, server, services);
        List started = new ArrayList();
        // Every service is inited before any is started, so a service's start can rely on later
        // services having been inited.
        for (Iterator i = new ArrayList(services).iterator(); i.hasNext();) {
            ServiceMBean service = (ServiceMBean) i.next();
            try {
                service.init();
                started.add(service);
            } catch (Throwable t) {
                logger.logError(RB.getString(JRun.class, "JRun.InitFailed", service.getName()), t);
            }
        }
        for (Iterator i = started.iterator(); i.hasNext();) {
            ServiceMBean service = (ServiceMBean) i.next();
            try {
                service.start();
            } catch (Throwable t) {
                logger.logError(RB.getString(JRun.class, "JRun.StartFailed", service.getName()), t);
            }
        }
        deployer.fire(new ServerEvent(1));
        logger.logInfo(RB.getString(JRun.class, "JRun.Started", getServerName(), String.valueOf(System.currentTimeMillis() - begin)));
        keepAlive = new Thread("JRun") {
            public void run() {
                try {
                    // Sleeps until stop interrupts it.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        keepAlive.start();
        hook = new Thread("JRun-shutdown") {
            public void run() {
                JRun.stop();
            }
        };
        Runtime.getRuntime().addShutdownHook(hook);
    }

    // Stops, then destroys the services in reverse order and unregisters every MBean registered since the start.
    public static synchronized void stop() {
        // Returns before main has run or after an earlier stop, so a repeated call, such as from
        // the shutdown hook, does nothing.
        if (deployer == null) return;
        List reverse = new ArrayList(services);
        Collections.reverse(reverse);
        // Pass 0 stops every service and pass 1 destroys them, so no service is destroyed while
        // another is still running.
        for (int pass = 0; pass < 2; pass++) {
            for (Iterator i = reverse.iterator(); i.hasNext();) {
                ServiceMBean service = (ServiceMBean) i.next();
                try {
                    if (pass == 0) service.stop();
                    else service.destroy();
                } catch (Throwable t) {
                    logger.logError(RB.getString(JRun.class, "JRun.StopFailed", service.getName()), t);
                }
            }
        }
        deployer.fire(new ServerEvent(0));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            for (Iterator i = server.queryNames(new ObjectName("*:service=*,*"), null).iterator(); i.hasNext();) {
                ObjectName name = (ObjectName) i.next();
                // Removes the deployer and every service registered since main, children of
                // partitions included, while names that matched before start stay registered.
                if (!namesBefore.contains(name)) server.unregisterMBean(name);
            }
        } catch (Exception e) {
            logger.logError(e);
        }
        services.clear();
        deployer = null;
        keepAlive.interrupt();
        try {
            // Throws IllegalStateException once the JVM is shutting down, as when the hook itself
            // runs stop.
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException e) {
            // shutting down already
        }
        logger.logInfo(RB.getString(JRun.class, "JRun.Stopped", getServerName()));
    }

    // Creates the service, sets its attributes and registers it (under parent, if any); it and its children go to into.
    public static void create(ServiceMetaData md, ServicePartition parent, MBeanServer server, List into) {
        ServiceMBean service;
        try {
            // Resolved and initialized with the context class loader rather than JRun's own.
            Class c = Class.forName(md.getClassName(), true, Thread.currentThread().getContextClassLoader());
            service = (ServiceMBean) c.newInstance();
            // Only ServiceAdapter subclasses receive the descriptor name.
            if (service instanceof ServiceAdapter) ((ServiceAdapter) service).setName(md.getName());
            for (Iterator i = md.getAttributes(); i.hasNext();) {
                AttributeMetaData a = (AttributeMetaData) i.next();
                try {
                    // Each attribute's text is trimmed and has dynamic variables expanded against
                    // system properties; a failing attribute is logged and the remaining ones are
                    // still applied.
                    setAttribute(service, a.getName(), PropertiesUtil.expandDynamicVariables(a.getText().trim(), null, System.getProperties()));
                } catch (Exception e) {
                    logger.logWarning(RB.getString(JRun.class, "JRun.AttributeFailed", md.getName(), a.getName()), e);
                }
            }
            if (parent == null) {
                server.registerMBean(service, new ObjectName(":service=" + md.getName()));
            } else {
                // A child's domain nests its parent's: a parent Web with an empty domain name
                // gives Web:service=Child, and a parent Child whose domain name is Web gives
                // Web.Child:service=Grand.
                String domain = parent.getDomainName().length() == 0 ? parent.getName() : parent.getDomainName() + "." + parent.getName();
                parent.addService(service, new ObjectName(domain + ":service=" + md.getName()));
            }
        } catch (Throwable t) {
            logger.logError(RB.getString(JRun.class, "JRun.CreateFailed", md.getName()), t);
            // A service that fails to be created is left out of the list together with its whole
            // subtree.
            return;
        }
        into.add(service);
        for (Iterator i = md.getServices().iterator(); i.hasNext();) {
            ServiceMetaData child = (ServiceMetaData) i.next();
            // Only partitions can hold children; a child under any other service is logged and
            // skipped.
            if (service instanceof ServicePartition) create(child, (ServicePartition) service, server, into);
            else logger.logError(RB.getString(JRun.class, "JRun.CreateFailed", child.getName()));
        }
    }

    // fooBar -> setFooBar(String|boolean|int|long)
    private static void setAttribute(Object service, String name, String text) throws Exception {
        // fooBar becomes setFooBar; an empty name throws StringIndexOutOfBoundsException, which
        // create logs as a failed attribute.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The first type with a public setter wins, so a String setter is chosen over boolean, int
        // or long ones.
        Class[] types = { String.class, boolean.class, int.class, long.class };
        for (int i = 0; i < types.length; i++) {
            Method m;
            try {
                m = service.getClass().getMethod(setter, new Class[] { types[i] });
            } catch (NoSuchMethodException e) {
                continue;
            }
            // Conversion can throw NumberFormatException, e.g. "ten" for an int setter;
            // Boolean.valueOf gives false for any text except true, in any case.
            Object value = i == 0 ? text : i == 1 ? (Object) Boolean.valueOf(text) : i == 2 ? (Object) Integer.valueOf(text) : Long.valueOf(text);
            try {
                m.invoke(service, new Object[] { value });
            } catch (InvocationTargetException e) {
                // Unwraps the setter's own exception so the warning shows it; an Error thrown by
                // the setter stays wrapped.
                throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
            }
            return;
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + setter);
    }
}
