/*
 * Checks that the JRPP listener turns work away while a load-on-startup servlet is still
 * initializing during boot, and reports ready once it finishes. The server boots on its own thread
 * because boot blocks inside the startup deployment. The shared latch holds Slow.init open, which
 * keeps the server in its not-ready window. Two connections probe that window: a bare READY query
 * and a full binary request, and each must be answered BUSY. Counting down the latch lets init
 * return, after which the test polls ready().
 */
package jrun.servlet.jrpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServlet;
import jrun.TestServer;
import org.junit.Test;

/** Before the startup deployment is complete, READY (12) and requests get BUSY (38) and a close. */
public class ReadinessTest {
    /**
     * Shared between the test and Slow.init, and counting it down is what lets the deployment
     * finish. Its count is one, so the first countDown releases it and any later call changes
     * nothing.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    public static class Slow extends HttpServlet {
        public void init() {
            try {
                // The wait is bounded, so even if the latch is never released, init returns after
                // 30 seconds and boot can end.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void busyUntilStartupDeployIsComplete() throws Exception {
        TestServer s = new TestServer();
        s.write("deploy/slow/WEB-INF/web.xml", "<web-app><servlet><servlet-name>slow</servlet-name><servlet-class>"
            + Slow.class.getName() + "</servlet-class><load-on-startup>1</load-on-startup></servlet></web-app>");
        Thread boot = new Thread(() -> {
            try {
                s.boot();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        boot.start();
        try {
            try (JrppClient c = connect(s)) {
                c.out.writeInt(JRunProxyProtocol.READY);
                c.out.flush();
                assertEquals(JRunProxyProtocol.BUSY, c.in.readInt());
                // After answering BUSY the server closes the connection, so the next read reaches
                // end of stream and returns -1.
                assertEquals(-1, c.in.read());
            }
            try (JrppClient c = connect(s)) {
                assertEquals(JRunProxyProtocol.BUSY, c.binary("GET", "/slow/x", "127.0.0.1").status);
            }
            release.countDown();
            long until = System.currentTimeMillis() + 30000;
            while (!s.ready() && System.currentTimeMillis() < until) Thread.sleep(100);
            assertTrue("READY answered after the startup deployment", s.ready());
        } finally {
            // Released again in case an assertion failed before the earlier release; without it,
            // boot.join would sit out the 30-second wait in init.
            release.countDown();
            boot.join();
            s.stop();
        }
    }

    /** Connects once the server listens (the startup deployment runs inside JRun.main). */
    private static JrppClient connect(TestServer s) throws Exception {
        // Retries refused connections every 100 ms while boot has not yet opened the listener, and
        // rethrows the ConnectException once i passes 300, about 30 seconds.
        for (int i = 0;; i++) {
            try {
                return new JrppClient(s);
            } catch (java.net.ConnectException e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
    }
}
