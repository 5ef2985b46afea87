package jrun.sql.pool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jrun.security.JRunCrypter;
import solberel.pool.PoolMetaData;
import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * Settings of a JDBCPool (see DataSourceService for the names). The pool's
 * name is its dbname. User and password default to "" so that idle
 * connections match the pool's credentials.
 */
public class JDBCPoolMetaData extends PoolMetaData {
    // index = the java.sql.Connection.TRANSACTION_* value
    private static final String[] LEVELS = {"NONE", "READ_UNCOMMITTED", "READ_COMMITTED", null, "REPEATABLE_READ",
                                            null, null, null, "SERIALIZABLE"};

    /** checks the settings read later: a misspelt isolation level fails the start */
    public void init() throws Exception {
        getIntIsolationLevel();
    }

    public String getDbname() { return getName(); }

    public String getJNDIName() { return get("jndiName", null); }

    public String getDriver() { return get("driver", null); }

    public String getURL() { return get("url", null); }

    public String getUserName() { return get("username", ""); }

    /** as stored: encrypted by JRunCrypter when isEncrypted() */
    public String getPassword() { return get("password", ""); }

    public boolean isEncrypted() { return getBoolean("encrypted", false); }

    public String getEncryptionClass() { return JRunCrypter.class.getName(); }

    public int getIntIsolationLevel() throws MetaDataException {
        String level = get("isolationLevel", "READ_COMMITTED").trim().toUpperCase();
        if (level.startsWith("TRANSACTION_")) level = level.substring(12);
        for (int i = 0; i < LEVELS.length; i++) {
            if (level.equals(LEVELS[i])) return i;
        }
        throw new MetaDataException(RB.getString(this, "JDBCPoolMetaData.badIsolationLevel", level, getName()));
    }

    public String getValidationQuery() { return get("validationQuery", null); }

    public boolean isRemoveOnExceptions() { return getBoolean("removeOnExceptions", false); }

    public boolean getPoolStatements() { return getBoolean("poolStatements", true); }

    public void setPoolStatements(boolean pool) { set("poolStatements", pool); }

    /** checkOut retries, a second apart (JDBCPool makes at least 30) */
    public int getPoolRetry() { return getInt("poolRetry", 30); }

    public Iterator getConnectionArguments() {
        List args = new ArrayList();
        String[] pairs = get("connectionArguments", "").split(";");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                args.add(new ConnectionArgumentMetaData(pairs[i].substring(0, eq).trim(),
                                                        pairs[i].substring(eq + 1).trim()));
            }
        }
        return args.iterator();
    }

    public String getInitialConnectionSql() { return get("initialConnectionSql", null); }

    public void setInitialConnectionSql(String sql) { set("initialConnectionSql", sql); }

    // JDBCPool asks for these; jrun.xml does not offer them, so they keep JRun's defaults
    public String getInitialPoolSql() { return null; }

    public boolean isNativeResults() { return true; }

    public String getTransactionDomain() { return null; }

    public boolean isDisablePooling() { return false; }

    public boolean isCacheEnabled() { return false; }

    public int getCacheSize() { return 0; }

    public long getCacheRefreshInterval() { return 0; }
}
