package solberel.kernel;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import solberel.logger.Logger;

public class ConfigurableServicePartition implements ServiceMBean {
    public ConfigurableServicePartition() { }
    public void start() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void stop() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public Object getParentService() { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
    public ObjectInstance findObjectInstance(String name) { throw new UnsupportedOperationException("skeleton"); }
    public ObjectInstance findObjectInstance(String name, boolean flag) { throw new UnsupportedOperationException("skeleton"); }
    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void scheduleRunnable(Runnable runnable, long msFromNow) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void unscheduleRunnable(Runnable runnable) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public String getServerName() { throw new UnsupportedOperationException("skeleton"); }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void setParentService(Object parent) { throw new UnsupportedOperationException("skeleton"); }
}
