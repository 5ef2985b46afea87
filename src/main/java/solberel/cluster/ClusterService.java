/*
 * Clustering runs only when peers are set. In that case, init creates an RMI registry on port,
 * listening on loopback, and binds this object in the server naming context. Services join through
 * export and leave through unexport. Once started, run reads each peer registry, then, holding
 * this object's lock, compares the entries with each local service's known peers and fires removal
 * and addition events. It reschedules itself a second later while status is 3. The local and known
 * maps are keyed by cluster name and are shared by export, unexport and run, which all synchronize
 * on this.
 */
package solberel.cluster;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import jrun.naming.NamingService;
import solberel.kernel.ServiceAdapter;
import solberel.util.ContextUtil;

/**
 * The cluster of this server with the servers named in peers (host:port of their RMI registries, loopback only).
 * Bound as JRunServer-Domain/ClusterManager when peers are named. Each clusterable service bound to JNDI is
 * exported and put in this server's registry as <server>/<service>; every second the peers' registries are read
 * and each service's peer list is brought up to date (peer added / removed events).
 */
public class ClusterService extends ServiceAdapter implements ClusterManager, Runnable {
    static final String JNDI_NAME = "JRunServer-Domain/ClusterManager";
    private static final RMIServerSocketFactory LOOPBACK = new LoopbackSocketFactory();
    /**
     * Port of this server's registry; peers list it in their host:port entries.
     */
    private int port = 51100;
    private String[] peerAddresses = new String[0];
    private Registry registry;
    private final Map local = new HashMap();
    /**
     * For each local cluster name, a map from full registry name (server/service) to the peer stub
     * last seen.
     */
    private final Map known = new HashMap();

    public void setPort(int port) { this.port = port; }

    public void setPeers(String peers) {
        // Splits on commas together with any surrounding whitespace, e.g. " a:1 , b:2 " gives
        // [a:1, b:2]; a blank string gives no peers and so disables the cluster.
        peerAddresses = peers.trim().length() == 0 ? new String[0] : peers.trim().split("\\s*,\\s*");
    }

    public boolean isEnabled() { return peerAddresses.length > 0; }

    public void init() throws Exception {
        super.init();
        if (!isEnabled()) return;
        // Stubs carry this host name, so unless it is already set it is pinned to loopback to
        // match the loopback-only sockets.
        if (System.getProperty("java.rmi.server.hostname") == null) System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
        ContextUtil.rebind(NamingService.getServerContext(), JNDI_NAME, this);
    }

    public void start() throws Exception {
        super.start();
        if (isEnabled()) scheduleRunnable(this, 0);
    }

    public void stop() throws Exception {
        unscheduleRunnable(this);
        super.stop();
    }

    public void destroy() throws Exception {
        if (registry != null) {
            NamingService.getServerContext().unbind(JNDI_NAME);
            UnicastRemoteObject.unexportObject(registry, true);
            registry = null;
        }
        super.destroy();
    }

    synchronized void export(ClusterableServiceAdapter service) throws Exception {
        // Port 0 lets RMI choose the port; the server socket is bound to loopback like the
        // registry's.
        Remote stub = UnicastRemoteObject.exportObject(service, 0, null, LOOPBACK);
        registry.rebind(getServerName() + "/" + service.clusterName(), stub);
        local.put(service.clusterName(), service);
        known.put(service.clusterName(), new HashMap());
        // The service's own stub counts among its peers; peerChanged returns before notifying
        // listeners when the peer equals its own stub.
        service.peerChanged((ClusterableService) stub, true);
    }

    synchronized void unexport(ClusterableServiceAdapter service) throws Exception {
        local.remove(service.clusterName());
        known.remove(service.clusterName());
        // The registry entry may already be gone; a failure is logged at debug and unexporting
        // still goes ahead.
        try {
            registry.unbind(getServerName() + "/" + service.clusterName());
        } catch (Exception e) {
            getLogger().logDebug(service.clusterName(), e);
        }
        // Passing true unexports even while remote calls are pending or in progress.
        UnicastRemoteObject.unexportObject(service, true);
        service.clearPeers();
    }

    // One look at the peers' registries.
    public void run() {
        // Peer registries are read outside the lock, so slow or unreachable peers do not hold up
        // export and unexport.
        Map found = new HashMap();
        for (int i = 0; i < peerAddresses.length; i++) {
            try {
                // Each address must be host:port; a malformed entry throws here and, like an
                // unreachable peer, is only logged at debug.
                String[] hostPort = peerAddresses[i].split(":");
                Registry peer = LocateRegistry.getRegistry(hostPort[0], Integer.parseInt(hostPort[1]));
                String[] names = peer.list();
                for (int j = 0; j < names.length; j++) {
                    // Names from all peers merge into one map, so a name seen on two peers keeps
                    // the later peer's stub; entries under this server's own name are skipped.
                    if (!names[j].startsWith(getServerName() + "/")) found.put(names[j], peer.lookup(names[j]));
                }
            } catch (Exception e) {
                getLogger().logDebug(peerAddresses[i], e);
            }
        }
        synchronized (this) {
            for (Iterator s = local.entrySet().iterator(); s.hasNext();) {
                Map.Entry entry = (Map.Entry) s.next();
                ClusterableServiceAdapter service = (ClusterableServiceAdapter) entry.getValue();
                Map peers = (Map) known.get(entry.getKey());
                // Walks a copy because entries are removed inside the loop. A peer is dropped when
                // its name is gone or now maps to a different stub; a new stub under the same name
                // is then added by the loop below in the same pass.
                for (Iterator p = new HashMap(peers).entrySet().iterator(); p.hasNext();) {
                    Map.Entry peer = (Map.Entry) p.next();
                    if (!peer.getValue().equals(found.get(peer.getKey()))) {
                        peers.remove(peer.getKey());
                        service.peerChanged((ClusterableService) peer.getValue(), false);
                    }
                }
                for (Iterator f = found.entrySet().iterator(); f.hasNext();) {
                    Map.Entry peer = (Map.Entry) f.next();
                    String name = (String) peer.getKey();
                    // Matches by suffix, e.g. server2/Foo joins the peers of local service Foo;
                    // entries that are not ClusterableService stubs are ignored.
                    if (name.endsWith("/" + entry.getKey()) && !peers.containsKey(name) && peer.getValue() instanceof ClusterableService) {
                        peers.put(name, peer.getValue());
                        service.peerChanged((ClusterableService) peer.getValue(), true);
                    }
                }
            }
        }
        // Reschedules only while status is 3, so the polling ends on its own after stop as well as
        // through unscheduleRunnable.
        if (status == 3) {
            try {
                scheduleRunnable(this, 1000);
            } catch (Exception e) {
                getLogger().logError(e);
            }
        }
    }

    private static class LoopbackSocketFactory implements RMIServerSocketFactory {
        public ServerSocket createServerSocket(int port) throws java.io.IOException {
            // Backlog 50, bound to the loopback address, so neither the registry nor exported
            // services accept connections from other hosts.
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
    }
}
