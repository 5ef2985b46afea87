/*
 * Starts one server for the whole class with two applications, then checks static file serving
 * over HTTP: headers, HEAD, conditional GET, redirects, listings, virtual mappings and file handle
 * release. The server and its files are shared by all tests, and @BeforeClass must run before any
 * of them. The last test turns the switch application's options through JMX, and each change only
 * takes effect after a stop, start and postStart sequence.
 */
package jrun.servlet.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jrun.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Static files through the web-server stand-in: app "app" lists directories, app "switch" has its switches turned. */
public class FileServletTest {
    /**
     * Shared by every test, so a test must not leave the app state that another test depends on.
     */
    private static TestServer s;
    /**
     * Kept so the handle test can look up descriptors open on this exact file.
     */
    private static File big;

    @BeforeClass
    public static void start() throws Exception {
        s = new TestServer();
        s.write("deploy/app/WEB-INF/web.xml", "<web-app/>");
        s.write("deploy/app/a.css", "body{}");
        s.write("deploy/app/dir/index.html", "welcome");
        s.write("deploy/app/list/b.txt", "bbb");
        s.write("deploy/app/list/sub/c.txt", "c");
        // The angle brackets in the directory name let the listing test check that the path is
        // escaped.
        s.write("deploy/app/m<b>/d.txt", "d");
        // new char[70000] is all '\0', and the replace turns it into 70000 'a' characters.
        big = s.write("deploy/app/big.txt", new String(new char[70000]).replace('\0', 'a'));
        // This file lies outside deploy/app, and its parent directory becomes the system-path of
        // the /ext mapping.
        File outside = s.write("outside/v.txt", "virtual").getParentFile();
        s.write("deploy/app/WEB-INF/jrun-web.xml", "<jrun-web-app><virtual-mapping><resource-path>/ext</resource-path>"
            + "<system-path>" + outside.getPath() + "</system-path></virtual-mapping></jrun-web-app>");
        s.write("deploy/switch/WEB-INF/web.xml", "<web-app/>");
        s.write("deploy/switch/list/b.txt", "bbb");
        s.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void headGivesTheHeadersWithoutBody() throws Exception {
        TestServer.Response r = s.fetch("HEAD", "/app/a.css", null);
        assertEquals(200, r.status);
        assertEquals("text/css", r.header("Content-Type"));
        // "body{}" is 6 bytes, and HEAD must report that length even though no body is sent.
        assertEquals("6", r.header("Content-Length"));
        // The ;jsessionid path parameter must not change the content-type lookup by extension.
        assertEquals("text/css", s.fetch("GET", "/app/a.css;jsessionid=abc", null).header("Content-Type"));
        assertTrue(r.header("Last-Modified") != null);
        assertEquals(0, r.bytes.length);
    }

    @Test
    public void ifModifiedSinceGives304() throws Exception {
        String lastModified = s.fetch("GET", "/app/a.css", null).header("Last-Modified");
        // Sending back the server's own Last-Modified value must give 304, while an unparseable
        // date must give the full body.
        TestServer.Response r = s.fetch("GET", "/app/a.css", null, "If-Modified-Since: " + lastModified);
        assertEquals(304, r.status);
        assertEquals(0, r.bytes.length);
        assertEquals("body{}", s.fetch("GET", "/app/a.css", null, "If-Modified-Since: nonsense").body);
    }

    @Test
    public void directoryRedirectsThenServesItsWelcomeFile() throws Exception {
        TestServer.Response r = s.fetch("GET", "/app/dir", null);
        // Without the trailing slash the server redirects first, and only the slash form serves
        // index.html.
        assertEquals(302, r.status);
        assertTrue(r.header("Location").endsWith("/app/dir/"));
        assertEquals("welcome", s.get("/app/dir/"));
    }

    @Test
    public void virtualMappingServesAFileOutsideTheApp() throws Exception {
        assertEquals("virtual", s.get("/app/ext/v.txt"));
    }

    @Test
    public void listingEscapesThePath() throws Exception {
        // %3C and %3E decode to angle brackets, which must show as entities in the title and never
        // as a raw tag.
        String listing = s.get("/app/m%3Cb%3E/");
        assertTrue(listing, listing.contains("<title>Index of /m&lt;b&gt;/</title>") && !listing.contains("<b>"));
    }

    @Test
    public void servedFileIsClosed() throws Exception {
        // Three fetches make a leak add up, and the loop then polls up to 20 times at 50 ms
        // because closing may lag the reply.
        for (int i = 0; i < 3; i++) assertEquals(70000, s.get("/app/big.txt").length());
        long open = 0;
        for (int tries = 0; tries < 20 && (open = openHandles(big)) > 0; tries++) Thread.sleep(50);
        assertEquals(0, open);
    }

    /** The file descriptors of this JVM (the server runs in it) open on f. */
    private static long openHandles(File f) throws IOException {
        long n = 0;
        // Each entry under /proc/self/fd is a symlink to what that descriptor has open; this only
        // works on Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // Links point at resolved paths, hence the canonical form; a descriptor closed
                    // between listing and reading throws, and it is skipped.
                    if (Files.readSymbolicLink(fd).equals(f.getCanonicalFile().toPath())) n++;
                } catch (IOException gone) {
                }
            }
        }
        return n;
    }

    @Test
    public void missingFileIs404() throws Exception {
        TestServer.Response r = s.fetch("GET", "/app/nothing.txt", null);
        assertEquals(404, r.status);
        assertTrue(r.body.contains("/app/nothing.txt"));
    }

    @Test
    public void listingAndFileServingSwitchesTakeEffectAtTheNextStart() throws Exception {
        // The listing shows directories with a trailing slash and an italic dir marker.
        String listing = s.get("/app/list/");
        assertTrue(listing, listing.contains("<title>Index of /list/</title>"));
        assertTrue(listing, listing.contains("<a href=\"b.txt\">b.txt</a>"));
        assertTrue(listing, listing.contains("<a href=\"sub/\">sub/</a>") && listing.contains("<i>dir</i>"));
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName app = new ObjectName("ServletEngineService:service=switch");
        assertEquals(Boolean.TRUE, mbs.getAttribute(app, "DirectoryBrowsing"));
        mbs.setAttribute(app, new javax.management.Attribute("DirectoryBrowsing", Boolean.FALSE));
        // The new value has no effect until the app is restarted.
        restart(mbs, app);
        // With browsing off a directory gives 403, while single files are still served.
        assertEquals(403, s.fetch("GET", "/switch/list/", null).status);
        assertEquals("bbb", s.get("/switch/list/b.txt"));
        mbs.setAttribute(app, new javax.management.Attribute("FileServing", Boolean.FALSE));
        restart(mbs, app);
        // With file serving off even an existing file gives 403; it is switched back on at the
        // end.
        assertEquals(403, s.fetch("GET", "/switch/list/b.txt", null).status);
        mbs.setAttribute(app, new javax.management.Attribute("FileServing", Boolean.TRUE));
        restart(mbs, app);
        assertEquals("bbb", s.get("/switch/list/b.txt"));
    }

    private static void restart(MBeanServer mbs, ObjectName app) throws Exception {
        mbs.invoke(app, "stop", null, null);
        mbs.invoke(app, "start", null, null);
        // The three operations are called in this order, matching a normal application start.
        mbs.invoke(app, "postStart", null, null);
    }
}
