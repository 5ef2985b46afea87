/*
 * Wraps one physical JDBC connection for a pool and hands out dynamic-proxy handles to it, one per
 * checkout. The Handle proxy passes calls to the physical connection. Each statement it returns is
 * wrapped and tracked in the statements list, and a one-argument prepareStatement is served from
 * the pool's statement cache when possible. Closing a handle fires connectionClosed; an
 * SQLException from a call made through call() fires connectionErrorOccurred before being
 * rethrown. clean() closes the statements and resets transaction state for reuse.
 */
package jrun.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import jrun.sql.pool.JDBCPool;
import solberel.util.RB;

/**
 * A pooled physical connection. Each checkout gets a new logical handle from
 * getConnection(); the handle's close() tells the listeners (the pool), which
 * cleans the connection and takes it back. An SQLException from the handle or
 * its statements is reported as a connection error.
 */
public class JRunConnection implements PooledConnection {
    /**
     * Counter shared by all instances under the class lock; each id is # plus the next number and
     * a space, for example "#3 ".
     */
    private static int ids;
    private final Connection physical;
    final JDBCPool pool;
    private final String id;
    private final ConnectionXAResource xaResource;
    private final List listeners = new ArrayList();
    final List statements = new ArrayList();
    private String username;
    private String password;
    private volatile boolean connectionError;
    private boolean inUse;
    private Handle handle;

    public JRunConnection(Connection physical, JDBCPool pool) {
        this.physical = physical;
        this.pool = pool;
        synchronized (JRunConnection.class) {
            id = "#" + (++ids) + " ";
        }
        xaResource = new ConnectionXAResource();
    }

    public Connection getPhysicalConnection() { return physical; }

    /**
     * Each call makes a fresh Handle, so a handle from an earlier checkout stays closed after
     * clean even though the physical connection is reused.
     */
    public synchronized Connection getConnection() throws SQLException {
        inUse = true;
        handle = new Handle();
        return (Connection)Proxy.newProxyInstance(JRunConnection.class.getClassLoader(),
                                                  new Class[] {Connection.class}, handle);
    }

    public ConnectionXAResource getXAResource() { return xaResource; }

    public boolean isConnectionError() { return connectionError; }

    public void setConnectionError(boolean error) { connectionError = error; }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) { }

    public void removeStatementEventListener(StatementEventListener listener) { }

    public void setUsername(String username) { this.username = username; }

    public String getUsername() { return username; }

    public void setPassword(String password) { this.password = password; }

    public String getPassword() { return password; }

    /** closes the physical connection (the pool expires it) */
    public void close() throws SQLException {
        // The pool's cached statements for this physical connection are cleaned first; the finally
        // closes the connection even if that step throws.
        try {
            pool.cleanPooledStatements(physical);
        } finally {
            physical.close();
        }
    }

    /**
     * Readies the connection for the next user: closes the handle and its statements,
     * rolls back, restores auto-commit and isolation. False if it was already returned.
     */
    public boolean clean() {
        // Testing and clearing inUse under the lock lets clean succeed only once per checkout.
        // Setting handle.closed makes later calls on the old handle throw.
        synchronized (this) {
            if (!inUse) return false;
            inUse = false;
            handle.closed = true;
        }
        // Iterating over a snapshot keeps the loop independent of changes to the statements list
        // while statements close.
        Object[] open = statements.toArray();
        for (int i = 0; i < open.length; i++) ((JRunPreparedStatement)open[i]).close();
        try {
            // Rolling back discards work the last user left uncommitted; with auto-commit already
            // on, nothing is rolled back.
            if (!physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
            physical.clearWarnings();
        } catch (SQLException e) {
            connectionError = true;  // the next checkout's validation drops it
        }
        try {
            int level = pool.getIsolationLevel();
            // Isolation is reset only on a healthy connection whose level differs, which avoids a
            // driver call in the usual case.
            if (!connectionError && physical.getTransactionIsolation() != level) physical.setTransactionIsolation(level);
        } catch (SQLException ignored) { }  // the driver keeps its own level, as at creation
        return true;
    }

    /**
     * Copies the listeners under the lock and notifies them outside it. A null error means a
     * normal close.
     */
    private void fire(SQLException error) {
        Object[] ls;
        synchronized (this) {
            ls = listeners.toArray();
        }
        ConnectionEvent event = error == null ? new ConnectionEvent(this) : new ConnectionEvent(this, error);
        for (int i = 0; i < ls.length; i++) {
            if (error == null) ((ConnectionEventListener)ls[i]).connectionClosed(event);
            else ((ConnectionEventListener)ls[i]).connectionErrorOccurred(event);
        }
    }

    /** calls m on target, reporting an SQLException as a connection error */
    Object call(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Only SQLExceptions are reported to the listeners; any other cause is rethrown
            // unwrapped with no event.
            if (e.getCause() instanceof SQLException) fire((SQLException)e.getCause());
            throw e.getCause();
        }
    }

    /**
     * Registers the wrapper in statements and proxies it under the most specific interface the
     * driver's statement implements, so a prepareCall result can be cast to CallableStatement.
     */
    private Object wrap(Statement st, String key, Connection con) {
        JRunPreparedStatement s = new JRunPreparedStatement(this, st, key, con);
        statements.add(s);
        Class type = st instanceof CallableStatement ? CallableStatement.class
            : st instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
        return Proxy.newProxyInstance(JRunConnection.class.getClassLoader(), new Class[] {type}, s);
    }

    /**
     * Invocation handler for one checkout's logical connection; clean also sets its closed flag.
     */
    private class Handle implements InvocationHandler {
        volatile boolean closed;

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            // The flag is tested and set under the connection's lock, so two closes of one handle
            // fire connectionClosed only once.
            if (name.equals("close")) {
                synchronized (JRunConnection.this) {
                    if (closed) return null;
                    closed = true;
                }
                fire(null);
                return null;
            }
            if (name.equals("isClosed")) return Boolean.valueOf(closed);
            // equals and hashCode use proxy identity rather than the physical connection, so two
            // handles to one connection are unequal.
            if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
            if (name.equals("toString")) return "JRunConnection" + id + physical;
            // Any other method fails once the handle is closed, whether by its own close or by
            // clean.
            if (closed) throw new SQLException(RB.getString(JRunConnection.class, "JRunConnection.closed"));
            if (name.equals("prepareStatement") && args.length == 1) {
                // pooled statements are kept per physical connection: the key starts with its id
                String key = id + args[0];
                // Only the one-argument form is cached, since the key holds just the SQL. A cached
                // hit has its parameters cleared, a miss is prepared by the driver, and either way
                // the wrapper keeps the key.
                PreparedStatement ps = pool.requestPooledStatement(key);
                if (ps == null) ps = (PreparedStatement)call(physical, m, args);
                else ps.clearParameters();
                return wrap(ps, key, (Connection)proxy);
            }
            Object result = call(physical, m, args);
            // Other statements, such as from createStatement, prepareCall or multi-argument
            // prepareStatement, are wrapped with a null key.
            return result instanceof Statement ? wrap((Statement)result, null, (Connection)proxy) : result;
        }
    }
}
