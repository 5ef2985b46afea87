/*
 * Checks the session manager through real server starts: cookie and URL-rewrite tracking, expiry
 * with its listener, file and JDBC persistence across restarts, and swapping sessions to disk.
 * Each test deploys apps with app, which puts Counter on /count together with Listener and writes
 * the given session-config into jrun-web.xml. The test then starts s, and the After method stops
 * it. Counter's number tells whether a session was found again, and its encodeURL suffix tells
 * whether the id was put into the URL. get sends an optional id as the JSESSIONID cookie and pulls
 * the id out of any Set-Cookie.
 */
package jrun.servlet.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import jrun.TestServer;
import org.junit.After;
import org.junit.Test;

/** Sessions through the real start and the web-server stand-in. */
public class SessionTest {
    /** Counts the requests of a session; answers "count url", the url encoded by encodeURL. */
    public static class Counter extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession s = req.getSession(true);
            // ttl sets the session timeout in seconds; the expiry test uses 1.
            if (req.getParameter("ttl") != null) s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("ttl")));
            Integer n = (Integer) s.getAttribute("n");
            // A new session stores 1 and each later request adds one, so "2" means the same
            // session was found again.
            s.setAttribute("n", n = n == null ? 1 : n + 1);
            res.getWriter().print(n + " " + res.encodeURL("count"));
        }
    }

    public static class Listener implements HttpSessionListener {
        /**
         * Static, so ids collect across every test in the class. It is synchronized because
         * sessionDestroyed may be called from a server thread while the test reads it.
         */
        static final List<String> destroyed = Collections.synchronizedList(new ArrayList<String>());
        public void sessionCreated(HttpSessionEvent e) { }
        public void sessionDestroyed(HttpSessionEvent e) { destroyed.add(e.getSession().getId()); }
    }

    TestServer s;

    @After
    public void stop() throws Exception {
        s.stop();
    }

    /** deploy/name with the counter on /count, the listener and a jrun-web.xml session-config */
    void app(String name, String sessionConfig) throws IOException {
        s.write("deploy/" + name + "/WEB-INF/web.xml", "<web-app><listener><listener-class>" + Listener.class.getName()
            + "</listener-class></listener><servlet><servlet-name>c</servlet-name><servlet-class>" + Counter.class.getName()
            + "</servlet-class></servlet><servlet-mapping><servlet-name>c</servlet-name><url-pattern>/count</url-pattern>"
            + "</servlet-mapping></web-app>");
        s.write("deploy/" + name + "/WEB-INF/jrun-web.xml", "<jrun-web-app><session-config>" + sessionConfig + "</session-config></jrun-web-app>");
    }

    /** GET path with the cookie (may be null); returns {body, id set by cookie or null} */
    String[] get(String path, String cookie) throws IOException {
        TestServer.Response r = cookie == null ? s.fetch("GET", path, null) : s.fetch("GET", path, null, "Cookie: JSESSIONID=" + cookie);
        // A non-200 answer fails with the body as the message.
        assertEquals(r.body, 200, r.status);
        String c = r.header("Set-Cookie");
        // The regex keeps the value between "JSESSIONID=" and the first semicolon. A header for
        // another cookie name does not match and comes back whole.
        return new String[] {r.body, c == null ? null : c.replaceAll("^JSESSIONID=([^;]*).*$", "$1")};
    }

    @Test
    public void cookieAndRewrittenUrlRoundTrips() throws Exception {
        s = new TestServer();
        app("c", "");
        app("u", "<cookie-config><active>false</active></cookie-config>");
        app("n", "<cookie-config><cookie-name>SID</cookie-name></cookie-config>");
        s.start();
        // App n renames the cookie, so its Set-Cookie must start with SID=.
        assertTrue(s.fetch("GET", "/n/count", null).header("Set-Cookie").startsWith("SID="));
        String[] r = get("/c/count", null);
        String id = r[1];
        // On a new session the first response both sets the cookie and rewrites the URL with the
        // same id. Once the cookie is sent back, encodeURL leaves "count" alone.
        assertEquals("1 count;jsessionid=" + id, r[0]);
        assertEquals("2 count", get("/c/count", id)[0]);

        r = get("/u/count", null);
        assertNull(r[1]);
        // With cookies off there is no Set-Cookie. Dropping the leading "1 " leaves the rewritten
        // URL, and requesting it reaches the same session, which counts 2.
        String url = r[0].substring(2);
        assertEquals("2 " + url, get("/u/" + url, null)[0]);
        // An unknown id in the URL is not taken up, so a fresh session starts at 1.
        assertEquals("1 ", get("/u/count;jsessionid=forged", null)[0].substring(0, 2));
    }

    @Test
    public void expiryFiresTheListener() throws Exception {
        s = new TestServer();
        app("c", "");
        s.start();
        String id = get("/c/count?ttl=1", null)[1];
        assertEquals("2", get("/c/count", id)[0].substring(0, 1));
        // 2.5 seconds lets the one-second session expire and be removed, which fires the listener.
        Thread.sleep(2500);
        assertTrue(Listener.destroyed.contains(id));
        String[] r = get("/c/count", id);
        // The expired id starts a new session, which counts 1 and gets a different id.
        assertEquals("1", r[0].substring(0, 1));
        assertNotEquals(id, r[1]);
    }

    @Test
    public void restartKeepsTheSessionInFilesAndJdbc() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
        // outlives the server's own connections.
        String url = "jdbc:h2:mem:sessions;DB_CLOSE_DELAY=-1";
        Connection db = DriverManager.getConnection(url, "sa", "");
        db.createStatement().execute("CREATE TABLE sessions (id VARCHAR(200) PRIMARY KEY, sdata VARBINARY(100000))");
        s = new TestServer();
        // Adds a DataSourceService with jndiName sessionsDS before the deployer; app j names it as
        // its JDBCDataSource.
        s.write("SERVER-INF/jrun.xml", s.read("SERVER-INF/jrun.xml").replace("<service class=\"jrun.deployment.DeployerService\"",
            "<service class=\"jrun.sql.pool.DataSourceService\" name=\"sessionsDS\"><attribute name=\"driver\">org.h2.Driver</attribute>"
            + "<attribute name=\"url\">" + url + "</attribute><attribute name=\"username\">sa</attribute>"
            + "<attribute name=\"jndiName\">sessionsDS</attribute></service>\n<service class=\"jrun.deployment.DeployerService\""));
        app("c", "");
        app("j", "<persistence-config><persistence-type>jdbc</persistence-type><init-param><param-name>JDBCDataSource</param-name>"
            + "<param-value>sessionsDS</param-value></init-param></persistence-config>");
        s.start();
        String id = get("/c/count", null)[1], jid = get("/j/count", null)[1];
        s.stop();
        // Stopping writes c's sessions as files under WEB-INF/sessions and j's as rows in the
        // table.
        assertTrue(new File(s.root, "deploy/c/WEB-INF/sessions").list().length > 0);
        // Rows are keyed "default-j-" plus the session id, so exactly one must match j's session.
        ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM sessions WHERE id = 'default-j-" + jid + "'");
        rs.next();
        assertEquals(1, rs.getInt(1));
        s.start();
        assertEquals("2 count", get("/c/count", id)[0]);
        // The restart read the files back into memory and left the directory empty.
        assertEquals(0, new File(s.root, "deploy/c/WEB-INF/sessions").list().length);
        assertEquals("2 count", get("/j/count", jid)[0]);
        db.close();
    }

    @Test
    public void swappedOutSessionsComeBack() throws Exception {
        s = new TestServer();
        // lru keeps at most one session resident and checks every second; now keeps none, so each
        // session is swapped out after its request.
        app("lru", "<persistence-config><session-swapping>true</session-swapping><session-max-resident>1</session-max-resident>"
            + "<session-swap-interval>1</session-swap-interval></persistence-config>");
        app("now", "<persistence-config><session-swapping>true</session-swapping><session-max-resident>0</session-max-resident>"
            + "</persistence-config>");
        s.start();
        // Three new sessions for lru; once the interval has run, the two beyond the limit of one
        // are on disk.
        String a = get("/lru/count", null)[1], b = get("/lru/count", null)[1];
        get("/lru/count", null);
        Thread.sleep(2500);
        File lru = new File(s.root, "deploy/lru/WEB-INF/sessions");
        assertEquals(2, lru.list().length);
        assertEquals("2 count", get("/lru/count", a)[0]);
        assertEquals("2 count", get("/lru/count", b)[0]);

        String id = get("/now/count", null)[1];
        // now has swapped its only session at once. It comes back on each request, counting 2 and
        // then 3.
        assertEquals(1, new File(s.root, "deploy/now/WEB-INF/sessions").list().length);
        assertEquals("2 count", get("/now/count", id)[0]);
        assertEquals("3 count", get("/now/count", id)[0]);
    }

    @Test
    public void failedStoreKeepsTheDataAndRestartKeepsSwapping() throws Exception {
        s = new TestServer();
        String swap = "<persistence-config><session-swapping>true</session-swapping><session-max-resident>";
        app("bad", swap + "0</session-max-resident></persistence-config>");
        app("def", swap + "1</session-max-resident></persistence-config>");
        s.start();
        // Deleting the swap directory makes bad's store fail, yet the session still counts 2, so
        // its data stayed in memory.
        assertTrue(new File(s.root, "deploy/bad/WEB-INF/sessions").delete());
        String id = get("/bad/count", null)[1];
        assertEquals("2 count", get("/bad/count", id)[0]);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName def = new ObjectName("ServletEngineService.def:service=SessionService");
        // Stops and starts def's SessionService through the platform MBean server, to check that
        // swapping still runs after a service restart.
        mbs.invoke(def, "stop", null, null);
        mbs.invoke(def, "start", null, null);
        get("/def/count", null);
        get("/def/count", null);
        Thread.sleep(11000);
        // def sets no swap interval; after 11 seconds, the one session beyond its limit of one
        // must be on disk.
        assertEquals(1, new File(s.root, "deploy/def/WEB-INF/sessions").list().length);
    }
}
