package solberel.cluster;

import solberel.kernel.JRun;

/**
 * Where a server of the cluster runs. Clusters are made of servers on this machine, reached over loopback,
 * so the host identifier carries the server name to tell them apart (clustered-servers: host=ip:port).
 */
public class ServerInfo implements java.io.Serializable {
    private final String host = "localhost_" + JRun.getServerName();

    public String getIP() { return "127.0.0.1"; }
    public String getHost() { return host; }
}
