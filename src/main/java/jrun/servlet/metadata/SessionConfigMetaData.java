package jrun.servlet.metadata;

public class SessionConfigMetaData {
    public Integer getSessionTimeout() { throw new UnsupportedOperationException("skeleton"); }
    public SessionConfigMetaData() {}
}
