package solberel.cluster;

public class ServerInfo implements java.io.Serializable {
    public String getIP() { throw new UnsupportedOperationException("skeleton"); }
    public String getHost() { throw new UnsupportedOperationException("skeleton"); }
    public ServerInfo() {}
}
