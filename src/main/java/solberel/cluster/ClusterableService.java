/*
 * Remote face of a clustered service: peers call these over RMI to learn where its server runs and
 * to obtain its stub.
 */
package solberel.cluster;

import java.rmi.RemoteException;

public interface ClusterableService extends java.rmi.Remote {
    String getRemoteHostIP() throws RemoteException;
    String getRemoteHostName() throws RemoteException;
    String getRemoteServerName() throws RemoteException;
    ServerInfo getServerInfo() throws RemoteException;
    Object toStub() throws RemoteException;
}
