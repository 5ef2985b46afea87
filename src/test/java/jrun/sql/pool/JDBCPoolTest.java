/*
 * Drives JDBCPool directly against an in-memory H2 database, with no server. pool fills metadata
 * with a fixed name, driver, URL, user and validation query. It then applies extra name/value
 * pairs in order, so they can override those defaults, and keeps the pool for the After method to
 * close. session reads the H2 session id to tell physical connections apart. open counts physical
 * connections to the database, leaving out its own.
 */
package jrun.sql.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.After;
import org.junit.Test;

public class JDBCPoolTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the memory database alive between connections, so open and the pool
     * see the same database.
     */
    static final String URL = "jdbc:h2:mem:pooltest;DB_CLOSE_DELAY=-1";
    JDBCPool pool;

    JDBCPool pool(String... settings) { return pool(new JDBCPoolMetaData(), settings); }

    JDBCPool pool(JDBCPoolMetaData md, String... settings) {
        md.set("name", "pooltest");
        md.set("driver", "org.h2.Driver");
        md.set("url", URL);
        md.set("username", "sa");
        md.set("validationQuery", "SELECT 1");
        // Settings come in pairs, e.g. "maximumSize", "1"; an odd count makes the last name read
        // past the array.
        for (int i = 0; i < settings.length; i += 2) md.set(settings[i], settings[i + 1]);
        return pool = new JDBCPool(md, null);
    }

    static int query(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    static int session(Connection c) throws SQLException { return query(c, "SELECT SESSION_ID()"); }

    /** physical connections open to the database, as it counts them */
    static int open() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        // One is taken off for the connection opened here, e.g. a pool holding one idle connection
        // gives 2 - 1 = 1.
        int n = query(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS") - 1;
        c.close();
        return n;
    }

    @After
    public void close() {
        pool.closeAllResources();
    }

    @Test
    public void connectionAndStatementReusedAfterClose() throws Exception {
        pool("maximumSize", "1");
        Connection c = pool.requestConnection();
        int id = session(c);
        PreparedStatement ps = c.prepareStatement("SELECT ?");
        // unwrap reaches the driver's statement under the pool's wrapper, so the later assertSame
        // shows the pool cached it.
        Object nativePs = ps.unwrap(PreparedStatement.class);
        // Autocommit is left off before close to check that the pool resets it before lending the
        // connection again.
        c.setAutoCommit(false);
        c.close();
        c = pool.requestConnection();
        assertEquals(id, session(c));
        assertTrue(c.getAutoCommit());
        ps = c.prepareStatement("SELECT ?");
        assertSame(nativePs, ps.unwrap(PreparedStatement.class));
        ps.setInt(1, 7);
        ResultSet rs = ps.executeQuery();
        rs.next();
        assertEquals(7, rs.getInt(1));
        c.close();
        // Both loans were served by a single physical connection.
        assertEquals(1, open());
    }

    @Test
    public void idleConnectionMatchesNullPassword() throws Exception {
        pool();
        // A null password must still match the idle connection made for that user, so the second
        // loan reuses it.
        Connection c = pool.requestConnection("sa", null);
        int id = session(c);
        c.close();
        c = pool.requestConnection("sa", null);
        assertEquals(id, session(c));
        c.close();
    }

    @Test
    public void initialSqlLeavesNoConnectionOpen() throws Exception {
        // Overrides getInitialPoolSql in an anonymous subclass, so SQL runs when the pool is made.
        pool(new JDBCPoolMetaData() {
            public String getInitialPoolSql() { return "SELECT 1"; }
        });
        assertEquals(0, open());
        pool.closeAllResources();
        // Failing initial connection SQL must make requestConnection throw and must not leave the
        // connection open.
        pool("initialConnectionSql", "SELECT * FROM nosuchtable");
        try {
            pool.requestConnection();
            fail("initial connection SQL failed but a connection was given");
        } catch (SQLException expected) { }
        assertEquals(0, open());
    }

    @Test
    public void waitsWhenExhaustedThenFails() throws Exception {
        pool("maximumSize", "1", "poolRetry", "1");
        // With one connection allowed, the second request below must wait until the thread closes
        // this one half a second later.
        final Connection c = pool.requestConnection();
        new Thread() {
            public void run() {
                try { Thread.sleep(500); c.close(); } catch (Exception e) { }
            }
        }.start();
        Connection c2 = pool.requestConnection();   // waits for c's close
        long start = System.currentTimeMillis();
        try {
            // The pool's only connection is now on loan and never returned, so this request can
            // only end in SQLException.
            pool.requestConnection();
            fail("pool of one gave two connections");
        } catch (SQLException e) {
            assertTrue(System.currentTimeMillis() - start >= 29000);  // at least 30 tries a second apart
        }
        c2.close();
    }

    @Test
    public void brokenConnectionIsDropped() throws Exception {
        // The validation query is cleared so the dead connection is not caught when lent.
        // removeOnExceptions must then drop it after its SQLException.
        pool("removeOnExceptions", "true", "validationQuery", "");
        Connection c = pool.requestConnection();
        int id = session(c);
        Connection admin = DriverManager.getConnection(URL, "sa", "");
        // ABORT_SESSION ends the pool's physical connection from outside, so its next query fails.
        admin.createStatement().execute("CALL ABORT_SESSION(" + id + ")");
        admin.close();
        try {
            session(c);
            fail("aborted session answered");
        } catch (SQLException expected) { }
        c.close();
        c = pool.requestConnection();
        assertNotEquals(id, session(c));
        c.close();
        // Only the replacement connection remains open.
        assertEquals(1, open());
    }

    @Test
    public void idleConnectionExpires() throws Exception {
        // With timeout 1 and interval 1, an idle connection is closed within the 3-second sleep,
        // and the next loan opens a new one.
        pool("timeout", "1", "interval", "1");
        Connection c = pool.requestConnection();
        int id = session(c);
        c.close();
        Thread.sleep(3000);
        assertEquals(0, open());
        c = pool.requestConnection();
        assertNotEquals(id, session(c));
        c.close();
    }

    @Test
    public void connectionOutAtCloseIsClosedOnReturn() throws Exception {
        pool();
        Connection c = pool.requestConnection();
        // c stays usable after the pool closes, and its later close ends the physical connection
        // instead of returning it to the pool.
        pool.closeAllResources();
        assertEquals(1, query(c, "SELECT 1"));
        c.close();
        assertEquals(0, open());
    }
}
