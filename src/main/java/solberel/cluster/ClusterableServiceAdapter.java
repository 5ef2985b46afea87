package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import solberel.logger.Logger;

public class ClusterableServiceAdapter implements ClusterableService {
    protected MBeanServer server;
    protected int status;
    public ClusterableServiceAdapter() { }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void start() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void stop() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
    public int getStatus() { throw new UnsupportedOperationException("skeleton"); }
    public String getDomainName() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getServices() { throw new UnsupportedOperationException("skeleton"); }
    public Object invokeMethod(ObjectName objectName, String methodName, Object[] params, String[] signature) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void scheduleRunnable(Runnable runnable, long msFromNow) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void unscheduleRunnable(Runnable runnable) throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void setBindToJNDI(boolean bind) { throw new UnsupportedOperationException("skeleton"); }
    public void addPeerListener(PeerListener listener) { throw new UnsupportedOperationException("skeleton"); }
    public ArrayList getPeers() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteHostIP() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteHostName() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteServerName() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
    public ServerInfo getServerInfo() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
    public Object toStub() throws RemoteException { throw new UnsupportedOperationException("skeleton"); }
}
