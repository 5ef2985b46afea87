package jrun.servlet.network;

import java.io.IOException;
import java.net.Socket;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import solberel.logger.Logger;
import solberel.metrics.Metrics;

public abstract class NetworkService {
    protected boolean singleIP;
    protected Metrics metrics;
    public NetworkService() { }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void start() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void stop() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
    public ObjectInstance findObjectInstance(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void updateStatus(int status) { throw new UnsupportedOperationException("skeleton"); }
    protected Socket accept() throws IOException, InterruptedException { throw new UnsupportedOperationException("skeleton"); }
    public int getTimeoutMs() { throw new UnsupportedOperationException("skeleton"); }
    public void updateRequestMetrics() { throw new UnsupportedOperationException("skeleton"); }
    public Metrics getMetrics() { throw new UnsupportedOperationException("skeleton"); }
    public int getInputMetricIndex() { throw new UnsupportedOperationException("skeleton"); }
    public int getOutputMetricIndex() { throw new UnsupportedOperationException("skeleton"); }
    public String getBindAddress() { throw new UnsupportedOperationException("skeleton"); }
    public int getPort() { throw new UnsupportedOperationException("skeleton"); }
    public String getServerName() { throw new UnsupportedOperationException("skeleton"); }
}
