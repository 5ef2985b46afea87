/*
 * Remote face of the replication service: it lists peer stubs, accepts a marshalled session for a
 * named web application, and returns the sessions to recover for a server.
 */
package jrun.servlet.session;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Collection;
import solberel.cluster.ClusterableService;

public interface SessionReplicationServiceRemote extends ClusterableService {
    java.util.ArrayList getPeers() throws RemoteException;
    void replicate(MarshalledObject session, String webappName) throws RemoteException;
    Collection recoverSessions(String serverName, String webappName) throws RemoteException;
}
