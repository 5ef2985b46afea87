package jrun.servlet.jrpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jrun.TestServer;
import jrun.servlet.ServletConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Request forms, bodies, back-questions, properties and the single-IP licence check. */
public class JrppTest {
    static TestServer server;
    /**
     * Written by server threads and read by a test, so both sides synchronize on it.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * Dispatches on path info: /body checks the request body and writes a sized reply, /real looks
     * up a real path, and anything else echoes the request.
     */
    public static class Probe extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            if ("/body".equals(req.getPathInfo())) {
                CRC32 crc = new CRC32();
                InputStream in = req.getInputStream();
                byte[] b = new byte[5000];
                int total = 0;
                // Counts bytes and updates the CRC until read returns 0 or -1.
                for (int n; (n = in.read(b)) > 0; total += n) crc.update(b, 0, n);
                OutputStream out = res.getOutputStream();
                out.write(("n=" + total + " crc=" + crc.getValue() + "\n").getBytes());
                // The size parameter is required here, because parseInt fails on null.
                for (int i = Integer.parseInt(req.getParameter("size")); i > 0; i--) out.write('x');
            } else if ("/real".equals(req.getPathInfo())) {
                ServletConnection c = ServletConnection.getCurrent();
                // Asks for the same path twice in each request, which the caching test relies on.
                res.getWriter().print(c.getRealPath("/p") + " " + c.getRealPath("/p"));
            } else {
                String echo = req.getMethod() + " " + req.getRequestURI() + " " + req.getPathInfo()
                    + " a=" + req.getParameter("a") + " extra=" + req.getHeader("X-Extra");
                if (req.getMethod().equals("POST")) echo += " body=" + req.getReader().readLine();
                res.getWriter().print(echo);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The original stream is kept so output still reaches the console.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        server = new TestServer();
        server.app("app", "/probe/*", Probe.class.getName());
        // Binds the proxy listener to loopback only, which the bind-address test depends on.
        server.set("JRunProxyService", "bindAddress", "127.0.0.1");
        server.write("deploy/root/WEB-INF/web.xml", "<web-app/>");
        // The / context root lets the properties test check that a bare "/" line is not published.
        server.write("deploy/root/WEB-INF/jrun-web.xml", "<jrun-web-app><context-root>/</context-root></jrun-web-app>");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void textThenBinaryRequestsOnOneConnectionWithHeaderQuestion() throws Exception {
        try (JrppClient c = new JrppClient(server)) {
            // The attribute is sent before the request and must come back in that request's reply
            // attributes.
            c.out.writeInt(JRunProxyProtocol.ATTRIBUTE);
            c.writeString(c.out, "jrun.test");
            c.writeString(c.out, "echoed");
            // The text form uses CGI-style names and carries no X-Extra, so the echo shows
            // extra=null.
            JrppClient.Reply r = c.text("REQUEST_METHOD: GET\r\nSCRIPT_NAME: /app/probe\r\nPATH_INFO: /echo\r\n"
                + "QUERY_STRING: a=1\r\nREMOTE_ADDR: 127.0.0.1\r\nSERVER_NAME: localhost\r\nSERVER_PORT: 80\r\n");
            assertEquals(200, r.status);
            assertTrue(r.headers.get("Content-Type").startsWith("text/plain"));
            assertEquals("GET /app/probe/echo /echo a=1 extra=null", r.body());
            assertEquals("echoed", r.attributes.get("jrun.test"));

            // The binary request carries no X-Extra either, so getHeader has to ask the client,
            // which answers "yes" and logs the question.
            c.answers.put("X-Extra", "yes");
            r = c.binary("GET", "/app/probe/echo?a=2", "127.0.0.1");
            assertEquals("GET /app/probe/echo /echo a=2 extra=yes", r.body());
            assertTrue(c.asked.contains("3 X-Extra"));
        }
    }

    @Test
    public void formAndLargeBodiesThroughTheStandIn() throws Exception {
        TestServer.Response r = server.fetch("POST", "/app/probe/echo", "a=x+y".getBytes(),
            "Content-Type: application/x-www-form-urlencoded");
        assertEquals("POST /app/probe/echo /echo a=x y extra=null body=a=x+y", r.body);

        // Each byte is i*31 truncated to 8 bits, and the client-side CRC is compared with the one
        // Probe computes.
        byte[] big = new byte[300000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        CRC32 crc = new CRC32();
        crc.update(big);
        // 300000 bytes up and 500000 bytes down cross many 5000-byte reads, so both transfer
        // directions are checked.
        r = server.fetch("POST", "/app/probe/body?size=500000", big, "Content-Type: application/octet-stream");
        String head = "n=300000 crc=" + crc.getValue() + "\n";
        assertEquals(head.length() + 500000, r.body.length());
        assertTrue(r.body.startsWith(head));
    }

    @Test
    public void realPathIsAskedOnceWhileCached() throws Exception {
        try (JrppClient c = new JrppClient(server)) {
            // Two requests, each looking up /p twice, must produce exactly one question, so later
            // lookups must come from a cache.
            c.answers.put("/p", "/srv/p");
            assertEquals("/srv/p /srv/p", c.binary("GET", "/app/probe/real", "127.0.0.1").body());
            assertEquals("/srv/p /srv/p", c.binary("GET", "/app/probe/real", "127.0.0.1").body());
            assertEquals(1, Collections.frequency(c.asked, "4 /p"));
        }
    }

    @Test
    public void properties() throws Exception {
        String mappings = server.property("servlet-mappings");
        assertTrue(mappings, mappings.contains("/app/probe/*\n"));
        assertFalse(mappings, Arrays.asList(mappings.split("\n")).contains("/"));
        // Only the start of the server properties is fixed, so more lines may follow.
        assertTrue(server.property("server-props").startsWith("algorithm=ROUNDROBIN\nweight=1\nmapcheck=10\nsticky=true\n"));
        // The expected value is the resolved host name of the loopback address, then the address
        // and the proxy port.
        assertEquals(InetAddress.getByName("127.0.0.1").getHostName() + "=127.0.0.1:" + server.jrppPort + "\n",
            server.property("clustered-servers"));
    }

    @Test(expected = ConnectException.class)
    public void boundToItsBindAddressOnly() throws Exception {
        // This is another loopback address but not the bind address, so the connection must be
        // refused.
        new Socket("127.0.0.2", server.jrppPort).close();
    }

    @Test
    public void foreignRemoteAddressIsRefusedAndLogged() throws Exception {
        try (JrppClient c = new JrppClient(server)) {
            // A non-local remote address must make the server close the connection without a
            // reply, so reading it ends in EOFException.
            c.binary("GET", "/app/probe/echo", "192.0.2.7");
            fail("a request from 192.0.2.7 was answered");
        } catch (EOFException expected) {
        }
        synchronized (log) {
            // The refused address must appear in the server output captured by the tee.
            assertTrue(log.toString().contains("192.0.2.7"));
        }
    }
}
