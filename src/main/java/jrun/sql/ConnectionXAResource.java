package jrun.sql;

import java.sql.Connection;
import java.sql.SQLException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * One-phase XA emulation on a pooled connection: between start() and commit or
 * rollback the connection is in a transaction (isActive) and the pool leaves it idle.
 */
public class ConnectionXAResource implements XAResource {
    private final Connection con;
    private volatile boolean active;
    private int timeout;

    public ConnectionXAResource(Connection con) {
        this.con = con;
    }

    public boolean isActive() { return active; }

    public void start(Xid xid, int flags) throws XAException {
        try {
            con.setAutoCommit(false);
            active = true;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void end(Xid xid, int flags) { }

    public int prepare(Xid xid) { return XA_OK; }

    public void commit(Xid xid, boolean onePhase) throws XAException { finish(true); }

    public void rollback(Xid xid) throws XAException { finish(false); }

    private void finish(boolean commit) throws XAException {
        try {
            if (commit) con.commit();
            else con.rollback();
            con.setAutoCommit(true);
        } catch (SQLException e) {
            throw error(e);
        } finally {
            active = false;
        }
    }

    private static XAException error(SQLException e) {
        XAException x = new XAException(XAException.XAER_RMERR);
        x.initCause(e);
        return x;
    }

    public void forget(Xid xid) { }

    public Xid[] recover(int flag) { return new Xid[0]; }

    public boolean isSameRM(XAResource other) { return other == this; }

    public int getTransactionTimeout() { return timeout; }

    public boolean setTransactionTimeout(int seconds) {
        timeout = seconds;
        return true;
    }
}
