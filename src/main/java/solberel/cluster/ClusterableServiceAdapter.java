package solberel.cluster;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import javax.naming.NameNotFoundException;
import jrun.naming.NamingService;
import solberel.kernel.ServicePartition;
import solberel.util.ContextUtil;

/**
 * A service that peers on other servers reach over RMI. With bindToJNDI it is bound in the server's
 * name space under its name and, when a ClusterService is configured, exported and offered to the peers.
 * The peers list holds the stubs of this service on every server of the cluster, this one included;
 * with no cluster it is empty and the service is its own stub.
 */
public class ClusterableServiceAdapter extends ServicePartition implements ClusterableService {
    private final ArrayList peers = new ArrayList();
    private final ArrayList peerListeners = new ArrayList();
    private boolean bindToJNDI;
    private ClusterService cluster;

    public void setBindToJNDI(boolean bind) { bindToJNDI = bind; }

    public void start() throws Exception {
        super.start();
        if (!bindToJNDI) return;
        try {
            ClusterManager cm = (ClusterManager) NamingService.lookupInServerContext(ClusterService.JNDI_NAME);
            if (cm.isEnabled()) {
                cluster = (ClusterService) cm;
                cluster.export(this);
            }
        } catch (NameNotFoundException e) {
            cluster = null;
        }
        ContextUtil.rebind(NamingService.getServerContext(), clusterName(), toStub());
    }

    public void stop() throws Exception {
        if (bindToJNDI) {
            NamingService.getServerContext().unbind(clusterName());
            if (cluster != null) cluster.unexport(this);
            cluster = null;
        }
        super.stop();
    }

    // A listener added late hears of the peers already known.
    public void addPeerListener(PeerListener listener) {
        ArrayList known;
        synchronized (this) {
            peerListeners.add(listener);
            known = new ArrayList(peers);
        }
        for (Iterator i = known.iterator(); i.hasNext();) {
            ClusterableService peer = (ClusterableService) i.next();
            if (!peer.equals(toStubOrSelf())) listener.peerAddedEvent(peer);
        }
    }

    public ArrayList getPeers() throws RemoteException { return peers; }

    public Object toStub() throws RemoteException { return toStubOrSelf(); }

    public String getRemoteServerName() throws RemoteException { return getServerName(); }
    public String getRemoteHostIP() throws RemoteException { return getServerInfo().getIP(); }
    public String getRemoteHostName() throws RemoteException { return getServerInfo().getHost(); }
    public ServerInfo getServerInfo() throws RemoteException { return new ServerInfo(); }

    String clusterName() {
        return getName() != null ? getName() : getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
    }

    Object toStubOrSelf() {
        try {
            return RemoteObject.toStub(this);
        } catch (Exception e) {
            return this;
        }
    }

    // Called by the ClusterService as peers come and go.
    void peerChanged(ClusterableService peer, boolean added) {
        Object[] listeners;
        synchronized (this) {
            synchronized (peers) {
                if (added) peers.add(peer);
                else peers.remove(peer);
            }
            listeners = peerListeners.toArray();
        }
        if (peer.equals(toStubOrSelf())) return;
        for (int i = 0; i < listeners.length; i++) {
            try {
                if (added) ((PeerListener) listeners[i]).peerAddedEvent(peer);
                else ((PeerListener) listeners[i]).peerRemovedEvent(peer);
            } catch (RuntimeException e) {
                getLogger().logError(e);
            }
        }
    }

    void clearPeers() {
        synchronized (this) {
            synchronized (peers) {
                peers.clear();
            }
        }
    }
}
