/*
 * Tests session replication between two servers on this machine. setUp adds a
 * SessionReplicationService bound to JNDI, deploys Value on /v, and configures persistence off and
 * replication on with any buddy. In the cluster test, server a runs in this JVM while b is forked
 * as its own process with a WebServer in front of it, and each is clustered with the other's port.
 * Value stores parameter v in the session and prints it, so reading through b shows whether the
 * data was copied there.
 */
package jrun.servlet.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import jrun.TestServer;
import org.junit.Test;
import webserver.WebServer;

// Two servers on this machine, a clustered web app with replication on and persistence off: a session set
// through the first is read through the second, and the first gets it back from the second after a restart.
public class ReplicationTest {
    public static class Value extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            HttpSession s = req.getSession(true);
            if (req.getParameter("v") != null) s.setAttribute("v", req.getParameter("v"));
            resp.getWriter().print(s.getAttribute("v"));
        }
    }

    @Test
    public void sessionGoesToTheBuddyAndComesBackAfterARestart() throws Exception {
        TestServer a = new TestServer(), b = new TestServer();
        // The two ports are passed crosswise to cluster, so each server names the other as its
        // peer.
        int portA = TestServer.freePort(), portB = TestServer.freePort();
        setUp(a.cluster(portA, portB));
        Process other = setUp(b.cluster(portB, portA)).fork("two");
        WebServer webB = new WebServer(b.httpPort, "127.0.0.1", b.jrppPort, b.docroot, false);
        try {
            a.start();
            TestServer.Response r = a.fetch("GET", "/app/v?v=x", null);
            String cookie = r.header("Set-Cookie").split(";")[0];
            // Session ids must start with the replication id from ReplicationIdService, which
            // makes the cookie value carry that prefix.
            assertTrue(cookie, cookie.startsWith("JSESSIONID=" + new ReplicationIdService().getReplicationId()));
            String seen = null;
            // Every 300 ms for up to 30 seconds, this re-sets v through a and reads it through b.
            // b is read only once it reports ready, so seen stays null until then.
            for (long until = System.currentTimeMillis() + 30000; !"x".equals(seen) && System.currentTimeMillis() < until; Thread.sleep(300)) {
                a.fetch("GET", "/app/v?v=x", null, "Cookie: " + cookie);
                seen = b.ready() ? b.fetch("GET", "/app/v", null, "Cookie: " + cookie).body : null;
            }
            // On failure the message is b's out.log, the forked server's output.
            assertEquals(b.read("out.log"), "x", seen);

            a.stop();
            // Persistence is off, so once a restarts, reading x back means a got the session from
            // the copy on b.
            a.start();
            assertEquals("x", a.fetch("GET", "/app/v", null, "Cookie: " + cookie).body);
        } finally {
            other.destroy();
            webB.stop();
            a.stop();
        }
    }

    // Replication asked for with no cluster: the session works on this server alone and nothing fails.
    @Test
    public void withoutClusterSessionsStayHere() throws Exception {
        TestServer a = new TestServer();
        // setUp without cluster: replication is configured but there is no peer to send to.
        setUp(a);
        try {
            a.start();
            String cookie = a.fetch("GET", "/app/v?v=y", null).header("Set-Cookie").split(";")[0];
            assertEquals("y", a.fetch("GET", "/app/v", null, "Cookie: " + cookie).body);
        } finally {
            a.stop();
        }
    }

    private static TestServer setUp(TestServer s) throws Exception {
        s.write("SERVER-INF/jrun.xml", s.read("SERVER-INF/jrun.xml").replace("</jrun-server>",
            "<service class=\"jrun.servlet.session.SessionReplicationService\" name=\"SessionReplicationService\">"
            + "<attribute name=\"bindToJNDI\">true</attribute></service>\n</jrun-server>"));
        s.app("app", "/v", Value.class.getName());
        s.write("deploy/app/WEB-INF/jrun-web.xml", "<jrun-web-app><session-config>"
            + "<persistence-config><active>false</active></persistence-config>"
            + "<replication-config><active>true</active><buddy-name>*</buddy-name></replication-config>"
            + "</session-config></jrun-web-app>");
        return s;
    }
}
