package jrun.sql;

import javax.sql.DataSource;
import solberel.metrics.Metrics;

public class JRunDataSource implements DataSource, java.io.Serializable {
    public JRunDataSource(String dbname, String jndiName, Metrics metrics) { }
    public JRunDataSource() {}
    public java.sql.Connection getConnection() throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public java.sql.Connection getConnection(java.lang.String p0, java.lang.String p1) throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public java.io.PrintWriter getLogWriter() throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public void setLogWriter(java.io.PrintWriter p0) throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public void setLoginTimeout(int p0) throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public int getLoginTimeout() throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.Object unwrap(java.lang.Class p0) throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
    public boolean isWrapperFor(java.lang.Class p0) throws java.sql.SQLException { throw new UnsupportedOperationException("skeleton"); }
}
