package jrun.sql.pool;

import jrun.sql.JRunDataSource;
import solberel.kernel.ServiceAdapter;

/**
 * A JDBC data source declared in jrun.xml. At start it builds a JDBCPool named after
 * the service, which binds its JRunDataSource under jndiName in the server's naming;
 * at stop it unbinds it and closes every connection.
 */
public class DataSourceService extends ServiceAdapter {
    private final JDBCPoolMetaData md = new JDBCPoolMetaData();
    private JDBCPool pool;

    public void setDriver(String driver) { md.set("driver", driver); }

    public void setUrl(String url) { md.set("url", url); }

    public void setUsername(String username) { md.set("username", username); }

    public void setPassword(String password) { md.set("password", password); }

    /** password holds the output of <code>java jrun.security.JRunCrypter password</code> */
    public void setEncrypted(boolean encrypted) { md.set("encrypted", encrypted); }

    public void setJndiName(String jndiName) { md.set("jndiName", jndiName); }

    public void setMinimumSize(int size) { md.set("minimumSize", size); }

    public void setMaximumSize(int size) { md.set("maximumSize", size); }

    public void setMaximumSoft(boolean soft) { md.set("maximumSoft", soft); }

    /** seconds an idle connection stays open */
    public void setTimeout(int seconds) { md.set("timeout", seconds); }

    /** seconds between sweeps for idle connections */
    public void setInterval(int seconds) { md.set("interval", seconds); }

    /** tries, a second apart, for a connection when the pool is full (at least 30) */
    public void setPoolRetry(int retries) { md.set("poolRetry", retries); }

    /** READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE or NONE */
    public void setIsolationLevel(String level) { md.set("isolationLevel", level); }

    public void setValidationQuery(String sql) { md.set("validationQuery", sql); }

    public void setRemoveOnExceptions(boolean remove) { md.set("removeOnExceptions", remove); }

    public void setPoolStatements(boolean pool) { md.set("poolStatements", pool); }

    /** extra driver properties: name=value;name=value */
    public void setConnectionArguments(String args) { md.set("connectionArguments", args); }

    public void start() throws Exception {
        md.set("name", getName());
        pool = new JDBCPool(md, null);
        JRunDataSource.register(md.getDbname(), pool);
        super.start();
    }

    public void stop() throws Exception {
        JRunDataSource.register(md.getDbname(), null);
        if (pool != null) pool.closeAllResources();
        super.stop();
    }
}
