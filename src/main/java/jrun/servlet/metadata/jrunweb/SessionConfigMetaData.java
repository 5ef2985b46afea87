package jrun.servlet.metadata.jrunweb;

public class SessionConfigMetaData {
    public static PersistenceConfigMetaData getPersistenceConfig(JRunWebAppMetaData md, boolean create) { throw new UnsupportedOperationException("skeleton"); }
    public static ReplicationConfigMetaData getReplicationConfig(JRunWebAppMetaData md, boolean create) { throw new UnsupportedOperationException("skeleton"); }
    public PersistenceConfigMetaData getPersistenceConfig() { throw new UnsupportedOperationException("skeleton"); }
    public CookieConfigMetaData getCookieConfig() { throw new UnsupportedOperationException("skeleton"); }
    public ReplicationConfigMetaData getReplicationConfig() { throw new UnsupportedOperationException("skeleton"); }
    public SessionConfigMetaData() {}
}
