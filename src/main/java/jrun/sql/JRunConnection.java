package jrun.sql;

import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.ConnectionEventListener;
import jrun.sql.pool.JDBCPool;

public class JRunConnection {
    public JRunConnection(Connection physical, JDBCPool pool) { }
    public Connection getPhysicalConnection() { throw new UnsupportedOperationException("skeleton"); }
    public Connection getConnection() throws SQLException { throw new UnsupportedOperationException("skeleton"); }
    public Object getXAResource() throws SQLException { throw new UnsupportedOperationException("skeleton"); }
    public boolean isConnectionError() { throw new UnsupportedOperationException("skeleton"); }
    public void setConnectionError(boolean error) { throw new UnsupportedOperationException("skeleton"); }
    public void addConnectionEventListener(ConnectionEventListener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { throw new UnsupportedOperationException("skeleton"); }
    public void setUsername(String username) { throw new UnsupportedOperationException("skeleton"); }
    public String getUsername() { throw new UnsupportedOperationException("skeleton"); }
    public void setPassword(String password) { throw new UnsupportedOperationException("skeleton"); }
    public String getPassword() { throw new UnsupportedOperationException("skeleton"); }
    public void close() throws SQLException { throw new UnsupportedOperationException("skeleton"); }
    public boolean clean() { throw new UnsupportedOperationException("skeleton"); }
    public JRunConnection() {}
}
