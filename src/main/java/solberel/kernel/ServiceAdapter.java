/*
 * Turns a service object into a JMX MBean by reflection. invoke picks a public method by name,
 * argument count and either signature class names or argument types. getAttribute, setAttribute
 * and getMBeanInfo map attributes onto getX, isX and setX methods. preRegister copies the
 * registering server, domain and service name into the fields. The lifecycle methods only set
 * status, and destroy also unregisters. findObjectInstance locates other services by walking
 * outward through parent domains, and every reflective call goes through call, which turns
 * failures into JMX exceptions.
 */
package solberel.kernel;

import java.lang.invoke.MethodType;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import solberel.logger.Logger;
import solberel.scheduler.Scheduler;

/**
 * Base of every service: a reflective DynamicMBean, so any public method is a JMX operation
 * (by name and signature class names) and getX/isX/setX are attributes.
 */
public class ServiceAdapter implements ServiceMBean, DynamicMBean, MBeanRegistration {
    /**
     * Defaults to the platform server until preRegister replaces it with the server that actually
     * registers this service.
     */
    protected MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * The lifecycle methods set it to 1, 3, 5 and 0, while updateStatus can store any value.
     */
    protected int status;
    private String name;
    private String domainName;
    private Object parentService;
    private ObjectName objectName;
    private Logger logger;
    private MBeanInfo info;

    public void init() throws Exception { status = 1; }
    public void start() throws Exception { status = 3; }
    public void stop() throws Exception { status = 5; }

    /**
     * Status is reset before unregistering, so it reads 0 even if unregister then throws.
     */
    public void destroy() throws Exception {
        status = 0;
        unregister();
    }

    /**
     * Reads objectName once into a local, because unregisterMBean triggers postDeregister, which
     * nulls the field. The isRegistered check makes this a no-op when the service was never
     * registered or is already gone.
     */
    void unregister() throws Exception {
        ObjectName on = objectName;
        if (on != null && server.isRegistered(on)) server.unregisterMBean(on);
    }

    public int getStatus() { return status; }
    public void updateStatus(int status) { this.status = status; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * A null domain reads as "", which findObjectInstance uses as its last step and its stop
     * condition.
     */
    public String getDomainName() { return domainName == null ? "" : domainName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
    public Object getParentService() { return parentService; }
    public void setParentService(Object parent) { this.parentService = parent; }
    public String getServerName() { return JRun.getServerName(); }

    /**
     * Uses the service name, or before one is set the simple class name (e.g.
     * "solberel.kernel.ServicePartition" gives "ServicePartition"). The logger is rebuilt whenever
     * the name changes, such as after preRegister sets it.
     */
    public Logger getLogger() {
        String n = name != null ? name : getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
        if (logger == null || !logger.getName().equals(n)) logger = new Logger(n);
        return logger;
    }

    /**
     * Starting from this service's domain "a.b", it tries "a.b:service=name", then "a", then the
     * empty domain, and returns the first registered match or null. A malformed name is logged at
     * debug level and the search goes on.
     */
    public ObjectInstance findObjectInstance(String name) {
        String domain = getDomainName();
        while (true) {
            try {
                ObjectName on = new ObjectName(domain, "service", name);
                if (server.isRegistered(on)) return server.getObjectInstance(on);
            } catch (Exception e) {
                getLogger().logDebug(name, e);
            }
            // The check comes after the attempt, so the empty domain is tried exactly once before
            // giving up.
            if (domain.length() == 0) return null;
            // Drops the last dotted segment, so "a.b" becomes "a" and a domain without dots
            // becomes "".
            domain = domain.lastIndexOf('.') < 0 ? "" : domain.substring(0, domain.lastIndexOf('.'));
        }
    }

    /**
     * With required false this returns null like the one-argument form; with true a missing
     * service becomes a ServiceException.
     */
    public ObjectInstance findObjectInstance(String name, boolean required) throws ServiceException {
        ObjectInstance instance = findObjectInstance(name);
        if (instance == null && required) throw new ServiceException(name + " not found");
        return instance;
    }

    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception {
        return server.invoke(objectName, methodName, params, signature);
    }

    public void scheduleRunnable(Runnable runnable, long msFromNow) throws Exception { Scheduler.schedule(runnable, msFromNow); }
    public void unscheduleRunnable(Runnable runnable) throws Exception { Scheduler.unschedule(runnable); }

    // MBeanRegistration: adopt the server, name and domain under which the service is registered.
    public ObjectName preRegister(MBeanServer server, ObjectName on) throws Exception {
        this.server = server;
        domainName = on.getDomain();
        // This is null if the ObjectName has no "service" key, and getLogger then falls back to
        // the class name.
        name = on.getKeyProperty("service");
        objectName = on;
        return on;
    }

    /**
     * A failed registration clears objectName so that unregister will not try to remove a name
     * this service never held.
     */
    public void postRegister(Boolean done) { if (!done.booleanValue()) objectName = null; }
    public void preDeregister() throws Exception { }
    /**
     * Clearing the name here makes a later destroy skip unregistering.
     */
    public void postDeregister() { objectName = null; }

    // DynamicMBean
    public Object invoke(String op, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // A null params array is treated as a call with no arguments.
        if (params == null) params = new Object[0];
        // getMethods covers inherited public methods, including those declared by Object, and
        // returns them in no particular order.
        Method[] methods = getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(op) || types.length != params.length) continue;
            boolean match = true;
            for (int j = 0; j < types.length && match; j++) {
                // With a signature, parameter class names must match exactly, such as "int" or
                // "java.lang.String". Without one, null fits any non-primitive parameter, and a
                // value fits if it is an instance of the boxed type, so an Integer matches an int
                // parameter. The first matching method wins.
                match = signature != null ? types[j].getName().equals(signature[j])
                        : params[j] == null ? !types[j].isPrimitive() : MethodType.methodType(types[j]).wrap().returnType().isInstance(params[j]);
            }
            if (match) return call(methods[i], params);
        }
        // setAttribute relies on this ReflectionException to report an unknown setter as
        // AttributeNotFoundException.
        throw new ReflectionException(new NoSuchMethodException(op), "No such operation: " + op);
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // "status" becomes "Status", so getStatus is tried first and then isStatus. An empty
        // attribute name throws StringIndexOutOfBoundsException here.
        String cap = Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        try {
            return call(getClass().getMethod("get" + cap), null);
        } catch (NoSuchMethodException e) {
            try {
                // This isX fallback accepts any return type, unlike getMBeanInfo, which lists isX
                // attributes only when they return boolean.
                return call(getClass().getMethod("is" + cap), null);
            } catch (NoSuchMethodException e2) {
                throw new AttributeNotFoundException(attribute);
            }
        }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        String n = attribute.getName();
        String setter = "set" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
        try {
            // Passing no signature lets the value's runtime type choose among setX overloads. Any
            // ReflectionException, including access failures, surfaces as attribute not found,
            // while an exception thrown by the setter itself propagates as MBeanException.
            invoke(setter, new Object[] { attribute.getValue() }, null);
        } catch (ReflectionException e) {
            throw new AttributeNotFoundException(n);
        }
    }

    /**
     * Attributes that fail are logged at debug level and left out, so the result can be shorter
     * than the request.
     */
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            try {
                list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            } catch (Exception e) {
                getLogger().logDebug(attributes[i], e);
            }
        }
        return list;
    }

    /**
     * Only attributes whose setter succeeded are returned, with the values as given rather than
     * read back.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            try {
                setAttribute(a);
                list.add(a);
            } catch (Exception e) {
                getLogger().logDebug(a.getName(), e);
            }
        }
        return list;
    }

    /**
     * Built once per instance under the lock and cached. Every public method not declared by
     * Object becomes an operation, and qualifying getters also become read-only attributes.
     */
    public synchronized MBeanInfo getMBeanInfo() {
        if (info == null) {
            List ops = new ArrayList();
            List attrs = new ArrayList();
            Method[] methods = getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (m.getDeclaringClass() == Object.class) continue;
                ops.add(new MBeanOperationInfo(m.getName(), m));
                String n = m.getName();
                // p is the prefix length. For example, getName yields attribute "Name", isRunning
                // yields "Running" only if it returns primitive boolean, and p == 2 marks the
                // attribute as an is-getter.
                int p = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (p > 0 && n.length() > p && m.getParameterTypes().length == 0 && m.getReturnType() != void.class) {
                    attrs.add(new MBeanAttributeInfo(n.substring(p), m.getReturnType().getName(), n, true, false, p == 2));
                }
            }
            // Constructors and notifications are passed as null, so none are advertised.
            info = new MBeanInfo(getClass().getName(), getClass().getName(),
                    (MBeanAttributeInfo[]) attrs.toArray(new MBeanAttributeInfo[0]), null,
                    (MBeanOperationInfo[]) ops.toArray(new MBeanOperationInfo[0]), null);
        }
        return info;
    }

    private Object call(Method method, Object[] params) throws MBeanException, ReflectionException {
        try {
            // setAccessible allows calling public methods declared in a subclass that is not
            // itself public.
            method.setAccessible(true);
            return method.invoke(this, params);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // An Error thrown by the target becomes RuntimeErrorException, and any other
            // exception, checked or runtime, becomes MBeanException.
            if (t instanceof Error) throw new RuntimeErrorException((Error) t, t.toString());
            throw new MBeanException((Exception) t, t.toString());
        } catch (Exception e) {
            // Reflection failures such as IllegalAccessException or IllegalArgumentException are
            // reported as ReflectionException, labelled with the method name.
            throw new ReflectionException(e, method.getName());
        }
    }
}
