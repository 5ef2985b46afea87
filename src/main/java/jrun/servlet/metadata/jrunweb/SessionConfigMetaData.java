/*
 * Groups the persistence, cookie and replication parts of a session-config, and each part is null
 * until it is read or created. The two static helpers reach a part through a JRunWebAppMetaData.
 * With create false they only read and may return null. With create true they make the missing
 * session-config and part, so repeated calls return the same object.
 */
package jrun.servlet.metadata.jrunweb;

/** jrun-web.xml session-config. */
public class SessionConfigMetaData {
    PersistenceConfigMetaData persistenceConfig;
    CookieConfigMetaData cookieConfig;
    ReplicationConfigMetaData replicationConfig;

    /** The persistence-config of md, made (with its session-config) when create is set. */
    public static PersistenceConfigMetaData getPersistenceConfig(JRunWebAppMetaData md, boolean create) {
        SessionConfigMetaData s = md.getSessionConfigMetaData(create);
        if (s != null && s.persistenceConfig == null && create)
            s.persistenceConfig = new PersistenceConfigMetaData();
        return s == null ? null : s.persistenceConfig;
    }

    public static ReplicationConfigMetaData getReplicationConfig(JRunWebAppMetaData md, boolean create) {
        SessionConfigMetaData s = md.getSessionConfigMetaData(create);
        if (s != null && s.replicationConfig == null && create)
            s.replicationConfig = new ReplicationConfigMetaData();
        return s == null ? null : s.replicationConfig;
    }

    public PersistenceConfigMetaData getPersistenceConfig() { return persistenceConfig; }
    public CookieConfigMetaData getCookieConfig() { return cookieConfig; }
    public ReplicationConfigMetaData getReplicationConfig() { return replicationConfig; }
}
