/*
 * Checks that a DataSourceService declared in jrun.xml is reachable from a servlet through JNDI
 * and hands out pooled connections. The service uses an H2 file database under the server root
 * with maximumSize 1, and is inserted before the first session service element. QueryServlet looks
 * up jdbc/test, adds a row, prints the row count and the H2 session id, and closes its connection.
 * Two requests must report the same session, and after stop the pool must hold nothing open.
 */
package jrun.sql.pool;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import jrun.TestServer;
import org.junit.Test;

public class DataSourceServiceTest {

    public static class QueryServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                Connection c = ((DataSource)new InitialContext().lookup("jdbc/test")).getConnection();
                try {
                    Statement st = c.createStatement();
                    st.execute("CREATE TABLE IF NOT EXISTS hits(n INT)");
                    st.execute("INSERT INTO hits VALUES(1)");
                    // SESSION_ID() identifies the physical H2 connection, so equal values across
                    // requests show the pooled connection was reused.
                    ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM hits), SESSION_ID()");
                    rs.next();
                    resp.getWriter().print(rs.getInt(1) + " rows, session " + rs.getInt(2));
                } finally {
                    c.close();
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    @Test
    public void servletQueriesPooledDataSource() throws Exception {
        TestServer s = new TestServer();
        String url = "jdbc:h2:" + s.root.getAbsolutePath() + "/test";
        s.write("SERVER-INF/jrun.xml", s.read("SERVER-INF/jrun.xml").replace("<service class=\"jrun.servlet.session",
            "<service class=\"jrun.sql.pool.DataSourceService\" name=\"test\">\n"
            + "<attribute name=\"driver\">org.h2.Driver</attribute><attribute name=\"url\">" + url + "</attribute>\n"
            + "<attribute name=\"username\">sa</attribute><attribute name=\"jndiName\">jdbc/test</attribute>\n"
            + "<attribute name=\"maximumSize\">1</attribute></service>\n<service class=\"jrun.servlet.session"));
        s.app("db", "/query", QueryServlet.class.getName());
        s.start();
        try {
            String first = s.get("/db/query");
            // Takes "session N" from the first answer, so the second can be checked without
            // knowing the id beforehand.
            String session = first.substring(first.indexOf("session"));
            assertEquals("1 rows, " + session, first);
            assertEquals("2 rows, " + session, s.get("/db/query"));
        } finally {
            s.stop();
        }
        Connection c = DriverManager.getConnection(url, "sa", "");
        // The count includes the connection opened here, so a pool connection left open would
        // raise it above one.
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        assertEquals(1, rs.getInt(1));  // the pool closed its connection at stop
        c.close();
    }
}
