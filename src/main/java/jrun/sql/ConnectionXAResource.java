package jrun.sql;

/** The XA resource of a pooled connection: no transaction manager enlists it here, so it is never active. */
public class ConnectionXAResource {
    public boolean isActive() { return false; }
}
