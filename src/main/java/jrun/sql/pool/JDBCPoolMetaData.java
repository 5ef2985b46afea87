package jrun.sql.pool;
import solberel.util.MetaDataException;

import java.util.Iterator;
import solberel.pool.PoolMetaData;
import solberel.util.MetaDataException;

public class JDBCPoolMetaData extends PoolMetaData {
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public String getName() { throw new UnsupportedOperationException("skeleton"); }
    public String getJNDIName() { throw new UnsupportedOperationException("skeleton"); }
    public String getDbname() { throw new UnsupportedOperationException("skeleton"); }
    public String getDriver() { throw new UnsupportedOperationException("skeleton"); }
    public String getURL() { throw new UnsupportedOperationException("skeleton"); }
    public String getUserName() { throw new UnsupportedOperationException("skeleton"); }
    public String getPassword() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isEncrypted() { throw new UnsupportedOperationException("skeleton"); }
    public String getEncryptionClass() { throw new UnsupportedOperationException("skeleton"); }
    public int getIntIsolationLevel() throws MetaDataException { throw new UnsupportedOperationException("skeleton"); }
    public boolean isNativeResults() { throw new UnsupportedOperationException("skeleton"); }
    public String getTransactionDomain() { throw new UnsupportedOperationException("skeleton"); }
    public String getInitialConnectionSql() { throw new UnsupportedOperationException("skeleton"); }
    public void setInitialConnectionSql(String sql) { throw new UnsupportedOperationException("skeleton"); }
    public String getInitialPoolSql() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isCacheEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public int getCacheSize() { throw new UnsupportedOperationException("skeleton"); }
    public long getCacheRefreshInterval() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isDisablePooling() { throw new UnsupportedOperationException("skeleton"); }
    public boolean getPoolStatements() { throw new UnsupportedOperationException("skeleton"); }
    public void setPoolStatements(boolean pool) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRemoveOnExceptions() { throw new UnsupportedOperationException("skeleton"); }
    public int getPoolRetry() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getConnectionArguments() { throw new UnsupportedOperationException("skeleton"); }
    public String getValidationQuery() { throw new UnsupportedOperationException("skeleton"); }
    public JDBCPoolMetaData() {}
}
