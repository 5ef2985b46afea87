package jrun.servlet.metadata;

public class SessionConfigMetaData {
    Integer sessionTimeout;

    /** In minutes, or null when web.xml gives none. */
    public Integer getSessionTimeout() { return sessionTimeout; }
}
