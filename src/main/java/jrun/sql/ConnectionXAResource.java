package jrun.sql;

public class ConnectionXAResource {
    public boolean isActive() { throw new UnsupportedOperationException("skeleton"); }
    public ConnectionXAResource() {}
}
