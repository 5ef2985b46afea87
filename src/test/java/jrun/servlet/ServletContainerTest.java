package jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import jrun.TestServer;
import jrun.deployment.DeployerServiceTest;

/** Servlets, dispatch, filters and the request/response API through a real server and the web-server stand-in. */
public class ServletContainerTest {
    /**
     * Synchronized because server threads add to it while the test thread copies and reads it.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    static TestServer server;

    /** Prints name|servletPath|pathInfo|init-param|context-param|filter trail|include servlet path|error code. */
    public static class Probe extends HttpServlet {
        public void init() {
            events.add("init " + getServletName());
        }

        protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            // Only the servlet named exact acts on "do", so a forward or include to another Probe
            // name always prints fields instead of acting again; String.valueOf turns a missing
            // "do" into "null", which matches no branch.
            String act = getServletName().equals("exact") ? String.valueOf(req.getParameter("do")) : "", to = req.getParameter("to");
            if (act.equals("forward")) {
                req.getRequestDispatcher(to).forward(req, res);
            } else if (act.equals("include")) {
                // The brackets show where the included output lands within the including response.
                res.getWriter().print("[");
                req.getRequestDispatcher(to).include(req, res);
                res.getWriter().print("]");
            } else if (act.equals("named")) {
                getServletContext().getNamedDispatcher(to).forward(req, res);
            } else if (act.equals("throw")) {
                throw new IllegalStateException("boom");
            } else if (act.equals("status")) {
                // sendError lets the error-page rules route the status to /err.
                res.sendError(Integer.parseInt(to));
            } else if (act.equals("session")) {
                req.getSession().setAttribute("s", "1");
                getServletContext().setAttribute("a", "1");
            } else if (act.equals("locale")) {
                // Setting the Japanese locale is expected to give a Shift_JIS charset, so the
                // character is encoded in it.
                res.setLocale(Locale.JAPAN);
                res.getWriter().print("\u65e5");
            } else if (act.equals("reader")) {
                // Reads the body through the reader and then asks for parameter f; the test
                // expects "f=1|1".
                res.getWriter().print(req.getReader().readLine() + "|" + req.getParameter("f"));
            } else if (act.equals("enc")) {
                // The encoding is read twice, and the test expects the same value both times.
                String enc = res.getCharacterEncoding();
                res.getWriter().print(enc + "," + res.getCharacterEncoding());
            } else if (act.equals("redirect")) {
                res.sendRedirect(to);
            } else if (act.equals("api")) {
                // Set before any parameter is read, so f=%C3%BC decodes as UTF-8 to ü; q has a
                // value in the query and one in the body, printed "1,3".
                req.setCharacterEncoding("UTF-8");
                res.setContentType("text/plain; charset=UTF-8");
                Cookie[] cookies = req.getCookies();
                res.addCookie(new Cookie("out", "2"));
                res.getWriter().print(String.join(",", req.getParameterValues("q")) + "|" + req.getParameter("f") + "|"
                    + req.getLocale() + "|" + cookies[0].getName() + "=" + cookies[0].getValue());
            } else {
                // In the include test the expected output keeps the "[" printed before, so a reset
                // by the included servlet must not clear it.
                if (req.getParameter("reset") != null) res.reset();
                // Eight fields in the order of the class comment; a missing value prints as
                // "null".
                res.getWriter().print(getServletName() + "|" + req.getServletPath() + "|" + req.getPathInfo() + "|"
                    + getInitParameter("p") + "|" + getServletContext().getInitParameter("c") + "|" + req.getAttribute("trail")
                    + "|" + req.getAttribute("javax.servlet.include.servlet_path") + "|" + req.getAttribute("javax.servlet.error.status_code"));
            }
        }
    }

    public static class Tag implements Filter {
        /**
         * Each filter instance reads its own tag, "a" or "b", from its init param.
         */
        String tag;

        public void init(FilterConfig config) {
            tag = config.getInitParameter("tag");
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            Object trail = req.getAttribute("trail");
            // Tags are appended in the order the filters run, so "a,b" means A ran before B.
            req.setAttribute("trail", trail == null ? tag : trail + "," + tag);
            chain.doFilter(req, res);
        }

        public void destroy() {
        }
    }

    public static class Listener implements ServletContextListener, ServletContextAttributeListener, HttpSessionListener,
            HttpSessionAttributeListener {
        /**
         * Records only the events the tests look for; the other callbacks do nothing.
         */
        public void contextInitialized(ServletContextEvent e) { events.add("contextInitialized"); }
        public void contextDestroyed(ServletContextEvent e) { events.add("contextDestroyed"); }
        public void attributeAdded(ServletContextAttributeEvent e) { events.add("context attribute " + e.getName()); }
        public void attributeRemoved(ServletContextAttributeEvent e) { }
        public void attributeReplaced(ServletContextAttributeEvent e) { }
        public void sessionCreated(HttpSessionEvent e) { events.add("sessionCreated"); }
        public void sessionDestroyed(HttpSessionEvent e) { }
        public void attributeAdded(HttpSessionBindingEvent e) { events.add("session attribute " + e.getName()); }
        public void attributeRemoved(HttpSessionBindingEvent e) { }
        public void attributeReplaced(HttpSessionBindingEvent e) { }
    }

    public static class Unavailable extends HttpServlet {
        public void init() throws ServletException {
            // The test expects a forward or include to /unav to answer 503.
            throw new UnavailableException("resting");
        }
    }

    public static class Stm extends HttpServlet implements SingleThreadModel {
        /**
         * Set while an instance is in service, so a second thread entering the same instance fails
         * with an exception.
         */
        private boolean busy;

        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            if (busy) throw new IllegalStateException("two threads in one instance");
            busy = true;
            try {
                // The 300 ms pause makes the three requests of singleThreadModelPool overlap, so
                // each must be served by a separate instance.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            busy = false;
            // The identity hash tells instances apart; three distinct values mean three instances.
            res.getWriter().print(System.identityHashCode(this));
        }
    }

    /**
     * more is inserted as raw XML, e.g. init params or load-on-startup.
     */
    static String servlet(String name, String cls, String more) {
        return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + cls + "</servlet-class>" + more + "</servlet>\n";
    }

    static String map(String name, String pattern) {
        return "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        String probe = Probe.class.getName(), tag = Tag.class.getName();
        server.write("deploy/app/WEB-INF/web.xml", "<web-app>\n"
            + "<context-param><param-name>c</param-name><param-value>ctx</param-value></context-param>\n"
            + "<filter><filter-name>A</filter-name><filter-class>" + tag + "</filter-class>"
            + "<init-param><param-name>tag</param-name><param-value>a</param-value></init-param></filter>\n"
            + "<filter><filter-name>B</filter-name><filter-class>" + tag + "</filter-class>"
            + "<init-param><param-name>tag</param-name><param-value>b</param-value></init-param></filter>\n"
            + "<filter-mapping><filter-name>A</filter-name><servlet-name>prefix</servlet-name></filter-mapping>\n"
            + "<filter-mapping><filter-name>B</filter-name><url-pattern>/pre/*</url-pattern></filter-mapping>\n"
            + "<filter-mapping><filter-name>B</filter-name><url-pattern>*.none</url-pattern></filter-mapping>\n"
            + "<listener><listener-class>" + Listener.class.getName() + "</listener-class></listener>\n"
            + servlet("exact", probe, "<load-on-startup>2</load-on-startup>")
            + servlet("prefix", probe, "<init-param><param-name>p</param-name><param-value>pv</param-value></init-param>"
                + "<load-on-startup>1</load-on-startup>")
            + servlet("ext", probe, "") + servlet("jx", probe, "") + servlet("ps", probe, "") + servlet("root", probe, "")
            + servlet("err", probe, "") + servlet("stm", Stm.class.getName(), "") + servlet("unav", Unavailable.class.getName(), "")
            + map("exact", "/exact") + map("prefix", "/pre/*") + map("ext", "*.ext") + map("ext", "*.jx") + map("jx", "/x/*.jx") + map("ps", "*.ps/*")
            + map("root", "/") + map("err", "/err") + map("stm", "/stm") + map("unav", "/unav") + map("ps", "/exact/sub/*")
            + "<error-page><error-code>404</error-code><location>/err</location></error-page>\n"
            + "<error-page><exception-type>java.lang.RuntimeException</exception-type><location>/err</location></error-page>\n"
            + "</web-app>\n");
        // Hot is in the default package and exists only as source, so the app's compile setting
        // must build it before /h can answer.
        server.write("deploy/hot/WEB-INF/web.xml", "<web-app>" + servlet("hot", "Hot", "") + map("hot", "/h") + "</web-app>");
        server.write("deploy/hot/WEB-INF/jrun-web.xml", "<jrun-web-app><reload>true</reload><compile>true</compile></jrun-web-app>");
        server.write("deploy/hot/WEB-INF/classes/Hot.java", hot("v1"));
        server.start();
    }

    /**
     * destroy records its version in a system property, so the reload test can see that the old
     * instance was destroyed.
     */
    static String hot(String version) {
        return "public class Hot extends javax.servlet.http.HttpServlet { protected void doGet(javax.servlet.http.HttpServletRequest q,"
            + " javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\"" + version + "\"); }"
            + " public void destroy() { System.setProperty(\"Hot.destroyed\", \"" + version + "\"); } }";
    }

    /** The first n fields of what the probe at path prints. */
    static String get(String path, int n) throws IOException {
        // Splits on "|" and keeps the first n fields; if fewer fields come back, Arrays.copyOf
        // pads with null, which joins as "null".
        return String.join("|", Arrays.copyOf(server.get(path).split("\\|"), n));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void mappingsGiveServletPathAndPathInfo() throws Exception {
        assertEquals("exact|/exact|null", get("/app/exact", 3));
        assertEquals("prefix|/pre|/a/b", get("/app/pre/a/b", 3));
        assertEquals("prefix|/pre|null", get("/app/pre", 3));
        assertEquals("ext|/d/f.ext|null", get("/app/d/f.ext", 3));
        assertEquals("jx|/x/y.jx|null", get("/app/x/y.jx", 3));
        assertEquals("ext|/y.jx|null", get("/app/y.jx", 3));
        assertEquals("ps|/a.ps|/more/info", get("/app/a.ps/more/info", 3));
        assertEquals("root|/other|null", get("/app/other", 3));
        assertEquals("ps|/exact/sub|/y", get("/app/exact/sub/y", 3));
        // With the path parameter dropped and the dot segment resolved, /pre/.. leads to the root
        // servlet, not prefix.
        assertEquals("root|/|null", get("/app/pre/..;x", 3));
        // WEB-INF in another case is still refused with 403.
        assertEquals(403, server.fetch("GET", "/app/web-inf/web.xml", null).status);
        // The context path without a slash is redirected to /app/.
        TestServer.Response r = server.fetch("GET", "/app", null);
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("/app/"));
        assertEquals(404, server.fetch("GET", "/nowhere/x", null).status);
    }

    @Test
    public void listenersAndLoadOnStartup() throws Exception {
        // retainAll keeps the events in arrival order, so this checks that the context started
        // before prefix (load-on-startup 1), and prefix before exact (2).
        List<String> started = new ArrayList<String>(events);
        started.retainAll(Arrays.asList("contextInitialized", "init prefix", "init exact"));
        assertEquals("[contextInitialized, init prefix, init exact]", started.toString());
        server.get("/app/exact?do=session");
        assertTrue(events.toString(), events.containsAll(Arrays.asList("context attribute a", "sessionCreated", "session attribute s")));
    }

    @Test
    public void invokerByClassAndByName() throws Exception {
        String cls = Probe.class.getName();
        // The invoker loads a class by name: its servlet path is /servlet/<class>, and the rest,
        // /pi, is path info.
        assertEquals(cls + "|/servlet/" + cls + "|/pi", get("/app/servlet/" + cls + "/pi", 3));
        assertEquals("exact|/servlet/exact|null", get("/app/servlet/exact", 3));
    }

    @Test
    public void singleThreadModelPool() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(3);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        // Three requests run at once, so the 300 ms services of Stm overlap.
        for (int i = 0; i < 3; i++) answers.add(pool.submit(() -> server.get("/app/stm")));
        java.util.Set<String> instances = new java.util.HashSet<String>();
        for (Future<String> f : answers) instances.add(f.get());
        pool.shutdown();
        assertEquals(3, instances.size());
    }

    @Test
    public void reloadCompilesAndLoadsChangedClass() throws Exception {
        assertEquals("v1", server.get("/hot/h"));
        // The pause gives the rewritten source a clearly later time than the class compiled from
        // v1.
        Thread.sleep(1600);
        server.write("deploy/hot/WEB-INF/classes/Hot.java", hot("v2"));
        assertEquals("v2", server.get("/hot/h"));
        // The v1 instance must have been destroyed when v2 replaced it.
        assertEquals("v1", System.getProperty("Hot.destroyed"));
    }

    @Test
    public void forwardIncludeNamed() throws Exception {
        // The forwarded request sees the target's paths, /pre and /f, and no trail, so the filters
        // are expected not to run on a forward.
        assertEquals("prefix|/pre|/f|pv|ctx|null|null|null", server.get("/app/exact?do=forward&to=/pre/f"));
        // An included servlet keeps the caller's servlet path /exact, and the include attribute
        // gives the target's, /pre.
        assertEquals("[prefix|/exact|null|pv|ctx|null|/pre|null]", server.get("/app/exact?do=include&to=/pre/i&reset=1"));
        assertEquals("prefix|/exact|null|pv|ctx|null|null|null", server.get("/app/exact?do=named&to=prefix"));
        // A forward or include to the servlet whose init failed must answer 503.
        assertEquals(503, server.fetch("GET", "/app/exact?do=forward&to=/unav", null).status);
        assertEquals(503, server.fetch("GET", "/app/exact?do=include&to=/unav", null).status);
    }

    @Test
    public void errorPagesByStatusAndException() throws Exception {
        // The 404 page mapping sends the error to /err, which sees status code 404 in the request
        // attribute.
        TestServer.Response r = server.fetch("GET", "/app/exact?do=status&to=404", null);
        assertEquals(404, r.status);
        assertEquals("err|/err|null|null|ctx|null|null|404", r.body);
        // The RuntimeException mapping sends the thrown exception to /err, with status 500.
        r = server.fetch("GET", "/app/exact?do=throw", null);
        assertEquals(500, r.status);
        assertEquals("err|/err|null|null|ctx|null|null|500", r.body);
        // No error page covers 503, and the page the container gives must still be text/html.
        assertTrue(server.fetch("GET", "/app/exact?do=status&to=503", null).header("Content-Type").startsWith("text/html"));
    }

    @Test
    public void paramsAndFiltersInDocumentOrder() throws Exception {
        // /pre/f passes A by servlet name and B by URL, in that order, giving "a,b"; /exact
        // matches neither.
        assertEquals("prefix|/pre|/f|pv|ctx|a,b", get("/app/pre/f", 6));
        assertEquals("exact|/exact|null|null|ctx|null", get("/app/exact", 6));
    }

    @Test
    public void requestAndResponseApi() throws Exception {
        // q comes from the query and the form body, f is UTF-8 percent-encoded, and the locale and
        // cookie come from the headers.
        TestServer.Response r = server.fetch("POST", "/app/exact?do=api&q=1", "f=%C3%BC&q=3".getBytes(StandardCharsets.US_ASCII),
            "Content-Type: application/x-www-form-urlencoded", "Accept-Language: de-DE", "Cookie: in=1");
        assertEquals("1,3|\u00fc|de_DE|in=1", new String(r.bytes, StandardCharsets.UTF_8));
        assertTrue(r.header("Set-Cookie"), r.header("Set-Cookie").startsWith("out=2"));
        r = server.fetch("POST", "/app/exact?do=reader", "f=1".getBytes(StandardCharsets.US_ASCII), "Content-Type: application/x-www-form-urlencoded");
        assertEquals("f=1|1", r.body);
        assertEquals("UTF-8,UTF-8", server.fetch("GET", "/app/exact?do=enc", null, "Accept-Charset: UTF-8").body);
        r = server.fetch("GET", "/app/exact?do=redirect&to=elsewhere", null);
        assertEquals(302, r.status);
        assertEquals("http://127.0.0.1:" + server.httpPort + "/app/elsewhere", r.header("Location"));
        r = server.fetch("GET", "/app/exact?do=locale", null);
        assertEquals("text/plain; charset=Shift_JIS", r.header("Content-Type"));
        assertEquals("\u65e5", new String(r.bytes, "Shift_JIS"));
    }

    @Test
    public void reloadLeavesNoClassFileOpen() throws Exception {
        // Skipped where /proc/self/fd does not exist, since the check lists the JVM's open file
        // descriptors there.
        Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
        // Class-Path cls/ puts shared/cls on the app's class path, so Hot compiles to
        // cls/Hot.class.
        server.write("deploy/shared/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: cls/\n\n");
        server.write("deploy/shared/cls/Hot.java", hot("v3"));
        server.write("deploy/shared/WEB-INF/jrun-web.xml", "<jrun-web-app><reload>true</reload><compile>true</compile></jrun-web-app>");
        server.write("deploy/shared/WEB-INF/web.xml", "<web-app>" + servlet("hot", "Hot", "") + map("hot", "/h") + "</web-app>");
        DeployerServiceTest.await("shared deployed", () -> server.fetch("GET", "/shared/h", null).status == 200);
        // Each entry is a link to an open file, and the canonical path resolves it; none may point
        // to cls/Hot.class once the app runs.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertTrue(fd.getCanonicalPath(), !fd.getCanonicalPath().endsWith("cls/Hot.class"));
    }

    /** Binds its class loader in java:comp/env, as an application binds its own resources. */
    public static class Binder extends HttpServlet {
        /**
         * Static so the test thread can reach the app's loader after the request has ended.
         */
        static ClassLoader loader;

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
            loader = Thread.currentThread().getContextClassLoader();
            try {
                new InitialContext().bind("java:comp/env/loader", loader);
            } catch (NamingException e) {
                throw new ServletException(e);
            }
        }
    }

    @Test
    public void undeployDropsTheAppsJavaComp() throws Exception {
        server.write("apps/env/WEB-INF/web.xml", "<web-app>" + servlet("b", Binder.class.getName(), "") + map("b", "/b") + "</web-app>");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName ds = new ObjectName(":service=DeployerService");
        Object[] url = { new File(server.root, "apps/env").toURI().toURL() };
        String[] sig = { URL.class.getName() };
        mbs.invoke(ds, "deploy", url, sig);
        server.get("/env/b");
        mbs.invoke(ds, "undeploy", url, sig);
        // The lookup runs under the app's own loader, where the app's binding would be found if it
        // survived undeploy.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Binder.loader);
        try {
            // Must throw NameNotFoundException; a successful lookup reaches the AssertionError.
            new InitialContext().lookup("java:comp/env/loader");
            throw new AssertionError("the undeployed app's java:comp is kept");
        } catch (NameNotFoundException expected) {
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
