/*
 * Acts as the invocation handler behind a proxied statement. Close, isClosed, getConnection and
 * the Object methods are answered here, and every other call goes through the owning
 * JRunConnection's call method on the real statement. On close the handle is unlinked from its
 * connection's statements, then either handed to the pool's statement pool when it carries SQL or
 * closed outright.
 */
package jrun.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import jrun.sql.pool.JDBCPool;
import solberel.util.RB;

/**
 * The statement handed out through a JRunConnection's handle. A prepared statement
 * made with an SQL string alone goes back to the pool's statement pool on close.
 */
public class JRunPreparedStatement implements InvocationHandler {
    private final JRunConnection owner;
    private final Statement statement;
    private final String sql;
    private final Connection handle;
    private boolean closed;

    JRunPreparedStatement(JRunConnection owner, Statement statement, String sql, Connection handle) {
        this.owner = owner;
        this.statement = statement;
        this.sql = sql;
        this.handle = handle;
    }

    /** the statement pool's key: the connection's id and the SQL */
    public String getSQL() { return sql; }

    public PreparedStatement getNativePreparedStatement() { return (PreparedStatement)statement; }

    /**
     * The flag under the lock makes a second close, from any thread, do nothing, so a statement is
     * never handed back to the pool twice.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        owner.statements.remove(this);
        if (sql != null) owner.pool.returnPooledStatement(this);
        else JDBCPool.closeStatement(statement);
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        if (name.equals("close")) {
            close();
            return null;
        }
        if (name.equals("isClosed")) return Boolean.valueOf(closed);
        if (name.equals("getConnection")) return handle;
        // Compares the proxies themselves, so two proxies over one pooled native statement are
        // unequal.
        if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
        if (name.equals("hashCode")) return new Integer(System.identityHashCode(proxy));
        if (name.equals("toString")) return statement.toString();
        // Checked after the cases above, so close, isClosed, getConnection and the Object methods
        // still answer on a closed handle.
        if (closed) throw new SQLException(RB.getString(JRunPreparedStatement.class, "JRunPreparedStatement.closed"));
        return owner.call(statement, m, args);
    }
}
