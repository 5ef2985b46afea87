/*
 * Drives the deployer through a real TestServer: web apps placed under deploy are picked up at
 * start and then hot by polling, and JMX operations on the platform MBean server deploy and
 * undeploy URLs and record them, or extra deploy directories, in SERVER-INF/jrun.xml. Each test
 * builds its own server in field s, and the @After method stops it. The static helpers webXml, zip
 * and await are public because other test classes reuse them to build apps and archives and to
 * wait for asynchronous results.
 */
package jrun.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

import jrun.TestServer;

/** The deploy directory at start and hot, and the deployer's JMX operations. */
public class DeployerServiceTest {
    TestServer s;

    /** Answers with the context param "v". */
    public static class Hello extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // The output is "v" plus the context param, e.g. "v1" for webXml("1"); a missing param
            // would print "vnull".
            res.getWriter().print("v" + getServletContext().getInitParameter("v"));
        }
    }

    @After
    public void stop() throws Exception {
        if (s != null) s.stop();
    }

    /**
     * The app's only servlet is Hello at /hi, so GET /<context>/hi returns "v" plus the value
     * given; v goes into the XML unescaped, so callers pass plain text.
     */
    public static String webXml(String v) {
        return "<web-app><context-param><param-name>v</param-name><param-value>" + v + "</param-value></context-param>"
            + "<servlet><servlet-name>h</servlet-name><servlet-class>" + Hello.class.getName() + "</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>h</servlet-name><url-pattern>/hi</url-pattern></servlet-mapping></web-app>";
    }

    /** Zips the directory dir into the archive to. */
    public static File zip(File dir, File to) throws IOException {
        // Closing the stream writes the archive's central directory, so the file is a complete
        // archive only once this block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            zip(dir, "", out);
        }
        return to;
    }

    /**
     * The prefix grows by "name/" at each level, so dir/WEB-INF/web.xml becomes the entry
     * "WEB-INF/web.xml"; only files get entries, and an empty directory adds nothing.
     */
    private static void zip(File dir, String prefix, ZipOutputStream out) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                zip(f, prefix + f.getName() + "/", out);
            } else {
                // Each putNextEntry closes the previous entry, and closing the stream closes the
                // last one.
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * Polls every 200 ms for about 20 s; the condition is tested before the deadline on each
     * round, and an exception from it ends the wait at once.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long until = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what);
        }
    }

    /**
     * Gives the status without get's demand for 200, so a test can wait for a 404 as well as a
     * 200.
     */
    int status(String path) throws IOException {
        return s.fetch("GET", path, null).status;
    }

    @Test
    public void deployDirectoryAtStartAndHot() throws Exception {
        s = new TestServer();
        // Frequent polling lets each hot step below finish within await's 20-second limit.
        s.set("DeployerService", "pollFrequency", "1");
        s.write("deploy/dir/WEB-INF/web.xml", webXml("1"));
        s.write("war/WEB-INF/web.xml", webXml("w"));
        // The war folder lies outside deploy, so only the archive deploy/arch.war is deployed, and
        // the test reaches it at /arch.
        zip(new File(s.root, "war"), new File(s.root, "deploy/arch.war"));
        s.start();
        assertEquals("v1", s.get("/dir/hi"));
        assertEquals("vw", s.get("/arch/hi"));

        // new: a directory that is invalid until its web.xml arrives
        s.write("deploy/late/index.html", "x");
        // The pause lets the deployer see deploy/late while it still has no web.xml, so the test
        // covers a directory that is picked up only once its descriptor appears.
        Thread.sleep(1500);
        File webXml = s.write("deploy/late/WEB-INF/web.xml", webXml("2"));
        await("late deployed", () -> status("/late/hi") == 200);
        // changed
        s.write("deploy/late/WEB-INF/web.xml", webXml("3"));
        // Moving the modification time 5 s ahead makes the rewrite count as a change even where
        // the file system's timestamps are too coarse to tell it from the first write.
        webXml.setLastModified(System.currentTimeMillis() + 5000);
        await("late redeployed", () -> "v3".equals(s.fetch("GET", "/late/hi", null).body));
        // removed
        new File(s.root, "deploy/arch.war").delete();
        // Deleting the archive must undeploy /arch, while /dir stays up, as the next line checks.
        await("arch undeployed", () -> status("/arch/hi") == 404);
        assertEquals("v1", s.get("/dir/hi"));
    }

    @Test
    public void jmxOperations() throws Exception {
        s = new TestServer();
        s.set("DeployerService", "pollFrequency", "1");
        s.write("apps/ext/WEB-INF/web.xml", webXml("x"));
        s.write("more/two/WEB-INF/web.xml", webXml("2"));
        s.start();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The DeployerService MBean has an empty domain, so the name holds only the key
        // service=DeployerService.
        ObjectName ds = new ObjectName(":service=DeployerService");
        // apps/ext is outside deploy, so it runs only while these operations keep it deployed; sig
        // gives the URL signature of each operation.
        Object[] url = { new File(s.root, "apps/ext").toURI().toURL() };
        String[] sig = { URL.class.getName() };

        mbs.invoke(ds, "deploy", url, sig);
        assertEquals("vx", s.get("/ext/hi"));
        assertTrue((Boolean) mbs.invoke(ds, "isDeployed", url, sig));
        // The WARs attribute lists each deployed web app by an object name string; here only the
        // app from apps/ext.
        assertEquals(Arrays.asList("ServletEngineService:service=ext"), Arrays.asList((String[]) mbs.getAttribute(ds, "WARs")));
        mbs.invoke(ds, "undeploy", url, sig);
        assertEquals(404, status("/ext/hi"));

        mbs.invoke(ds, "deployPersistentURL", url, sig);
        // The persistent deploy must leave a url attribute in jrun.xml, so that the restart below
        // brings the app back from that file alone.
        assertTrue(s.read("SERVER-INF/jrun.xml").matches("(?s).*<attribute name=\"url\">file:\\S*/apps/ext/</attribute>.*"));
        s.stop();
        s.start();
        assertEquals("vx", s.get("/ext/hi"));
        mbs.invoke(ds, "undeployPersistentURL", url, sig);
        assertEquals(404, status("/ext/hi"));
        assertFalse(s.read("SERVER-INF/jrun.xml").contains("/apps/ext/"));

        String more = new File(s.root, "more").getPath();
        // Adding the directory must both watch it, bringing more/two up at /two, and record it as
        // a deployDirectory attribute; removing it must drop that record.
        mbs.invoke(ds, "addDeployDirectory", new Object[] { more }, new String[] { String.class.getName() });
        await("more watched", () -> status("/two/hi") == 200);
        assertTrue(s.read("SERVER-INF/jrun.xml").contains("<attribute name=\"deployDirectory\">" + more + "</attribute>"));
        mbs.invoke(ds, "removeDeployDirectory", new Object[] { more }, new String[] { String.class.getName() });
        assertFalse(s.read("SERVER-INF/jrun.xml").contains(more));
    }

    @Test
    public void failedExportKeepsJrunXml() throws Exception {
        s = new TestServer();
        s.start();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName ds = new ObjectName(":service=DeployerService");
        String xml = s.read("SERVER-INF/jrun.xml");
        try {  // a lone surrogate: the serializer refuses the name
            // The operation's failure reaches the caller wrapped in an MBeanException; the file is
            // then compared whole, so a failed write must leave the previous jrun.xml as it was.
            mbs.invoke(ds, "addDeployDirectory", new Object[] { s.root + "/more\ud800x" }, new String[] { String.class.getName() });
        } catch (javax.management.MBeanException expected) { }
        assertEquals(xml, s.read("SERVER-INF/jrun.xml"));
    }
}
