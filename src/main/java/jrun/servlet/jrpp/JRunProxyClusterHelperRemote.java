/*
 * A clusterable remote service that reports a JRPP host and port as strings and holds an int
 * sequence, with every call able to throw RemoteException.
 */
package jrun.servlet.jrpp;

import java.rmi.RemoteException;
import solberel.cluster.ClusterableService;

public interface JRunProxyClusterHelperRemote extends ClusterableService {
    String getJrppHost() throws RemoteException;
    String getJrppPort() throws RemoteException;
    void setSequence(int seq) throws RemoteException;
    int getSequence() throws RemoteException;
}
