/*
 * Lifecycle and naming contract that ServicePartition needs when it adds and registers a child
 * service.
 */
package solberel.kernel;

public interface ServiceMBean {
    void init() throws Exception;
    void start() throws Exception;
    void stop() throws Exception;
    void destroy() throws Exception;
    String getName();
    void setParentService(Object parent);
}
