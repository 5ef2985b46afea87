/*
 * Runs one servlet request end to end over a TLS JRPP connection. keytool from the running JDK
 * writes a JKS keystore holding a self-signed RSA key for CN=localhost. The same file is set as
 * the JRPP service's key store and as its trust store, so the client side trusts the server's own
 * certificate. s.ssl() picks the TLS path before start.
 */
package jrun.servlet.jrpp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jrun.TestServer;
import org.junit.Test;

/** With keyStore/keyStorePassword on the JRPP service, it listens with TLS and the stand-in uses TLS. */
public class SslTest {
    public static class Hello extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getWriter().print("hello " + req.getParameter("who"));
        }
    }

    @Test
    public void standInReachesServerOverTls() throws Exception {
        TestServer s = new TestServer();
        String ks = new File(s.root, "SERVER-INF/jrpp.jks").getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "jrpp",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS", "-keystore", ks,
            "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start();
        // keytool exits with zero only when it made the keystore; any other code stops the test
        // before the server is configured.
        assertEquals(0, p.waitFor());
        s.set("JRunProxyService", "keyStore", ks).set("JRunProxyService", "keyStorePassword", "secret1")
            .set("JRunProxyService", "trustStore", ks);
        s.app("app", "/hi", Hello.class.getName());
        s.ssl().start();
        try {
            // Hello echoes the who parameter, so getting "tls" back shows the request travelled
            // through the TLS connection to the servlet.
            assertEquals("hello tls", s.get("/app/hi?who=tls"));
        } finally {
            s.stop();
        }
    }
}
