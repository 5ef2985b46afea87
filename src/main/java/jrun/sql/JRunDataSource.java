/*
 * Connections are found by name: a static table maps each dbname to its JDBCPool, and every
 * getConnection call looks the pool up again. Between unregistering and registering a pool,
 * callers therefore get an SQLException rather than the old pool. Login timeout and log writer are
 * only stored here.
 */
package jrun.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.logging.Logger;
import javax.sql.DataSource;
import jrun.sql.pool.JDBCPool;
import solberel.metrics.Metrics;
import solberel.util.RB;

/**
 * The DataSource bound in JNDI for a JDBCPool. It holds only the pool's dbname and
 * finds the pool in the registry that the service creating it fills.
 */
public class JRunDataSource implements DataSource, java.io.Serializable {
    /**
     * Static, so it is shared by every instance in this class loader and never serialized with a
     * data source; Hashtable synchronizes each get, put and remove.
     */
    private static final Hashtable pools = new Hashtable();
    private final String dbname;
    /**
     * Transient, so a deserialized data source has no log writer until one is set; the dbname
     * survives and is enough to find the pool again.
     */
    private transient PrintWriter logWriter;
    private int loginTimeout;

    public JRunDataSource(String dbname, String jndiName, Metrics metrics) {
        this.dbname = dbname;
    }

    /** makes a pool reachable from its data sources; null removes it */
    public static void register(String dbname, JDBCPool pool) {
        // Hashtable rejects null values, so a null pool is turned into a removal here.
        if (pool == null) pools.remove(dbname);
        else pools.put(dbname, pool);
    }

    private JDBCPool pool() throws SQLException {
        JDBCPool pool = (JDBCPool)pools.get(dbname);
        if (pool == null) throw new SQLException(RB.getString(this, "JRunDataSource.noPool", dbname));
        return pool;
    }

    public Connection getConnection() throws SQLException {
        return pool().requestConnection();
    }

    public Connection getConnection(String username, String password) throws SQLException {
        return pool().requestConnection(username, password);
    }

    public PrintWriter getLogWriter() { return logWriter; }

    public void setLogWriter(PrintWriter out) { logWriter = out; }

    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }

    public int getLoginTimeout() { return loginTimeout; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this)) return this;
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class iface) { return iface.isInstance(this); }
}
