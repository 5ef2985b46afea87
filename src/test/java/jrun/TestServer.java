package jrun;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import jrun.servlet.jrpp.JRunProxyProtocol;
import solberel.kernel.JRun;
import webserver.WebServer;

/**
 * A server for tests: a copy of servers/default in a temporary folder with free ports, started in this JVM
 * through JRun.main, with the web-server stand-in in front. Typical use:
 * <pre>
 * TestServer s = new TestServer();
 * s.app("shop", "/hello", HelloServlet.class.getName());   // deploy/shop with web.xml mapping /hello
 * s.write("deploy/shop/index.html", "hi");
 * s.start();
 * assertEquals("hi", s.get("/shop/index.html"));
 * s.stop();
 * </pre>
 */
public class TestServer {
    public final File root;
    public final int jrppPort = freePort();
    public final int httpPort = freePort();
    /** The stand-in's document root (answers to real-path questions). */
    public final File docroot;
    private boolean ssl;
    private WebServer web;

    /**
     * Copies the template first, then gives every port in jrun.xml a fresh value, then pins the
     * JRPP port to jrppPort. That last step must come after the loop or it would be overwritten.
     */
    public TestServer() throws IOException {
        root = Files.createTempDirectory("jrun-test").toFile();
        copy(new File("servers/default"), root);
        docroot = new File(root, "docroot");
        docroot.mkdirs();
        // Every port attribute gets its own free port, so servers running side by side do not
        // clash.
        Matcher m = Pattern.compile("<attribute name=\"port\">\\d+</attribute>").matcher(read("SERVER-INF/jrun.xml"));
        StringBuffer xml = new StringBuffer();
        while (m.find()) m.appendReplacement(xml, "<attribute name=\"port\">" + freePort() + "</attribute>");
        m.appendTail(xml);
        write("SERVER-INF/jrun.xml", xml.toString());
        set("JRunProxyService", "port", String.valueOf(jrppPort));
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an attribute of the service named name in SERVER-INF/jrun.xml (added if absent). */
    public TestServer set(String service, String attribute, String value) throws IOException {
        String xml = read("SERVER-INF/jrun.xml");
        Matcher svc = Pattern.compile("<service[^>]*name=\"" + service + "\"[^>]*>").matcher(xml);
        if (!svc.find()) throw new IllegalArgumentException("no service " + service);
        String tag = "<attribute name=\"" + attribute + "\">";
        // The attribute is looked for only up to the next <service or this service's close,
        // whichever comes first. A same-named attribute of a later service is therefore left
        // alone.
        int at = xml.indexOf(tag, svc.end()), next = xml.indexOf("<service", svc.end()), end = xml.indexOf("</service>", svc.end());
        int limit = next >= 0 && next < end ? next : end;
        // '&' is escaped first so that the "&lt;" produced next is not escaped twice.
        String entry = tag + value.replace("&", "&amp;").replace("<", "&lt;") + "</attribute>";
        // 12 is the length of "</attribute>".
        if (at >= 0 && at < limit) xml = xml.substring(0, at) + entry + xml.substring(xml.indexOf("</attribute>", at) + 12);
        else xml = xml.substring(0, svc.end()) + entry + xml.substring(svc.end());
        write("SERVER-INF/jrun.xml", xml);
        return this;
    }

    /** Makes the stand-in connect to JRun with TLS (the server needs keyStore/keyStorePassword/trustStore). */
    public TestServer ssl() {
        ssl = true;
        return this;
    }

    /** Writes a text file under the server directory, e.g. "deploy/app/index.html". */
    public File write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    /** An exploded web app deploy/name whose web.xml maps each (url-pattern, servlet class) pair given. */
    public File app(String name, String... patternsAndClasses) throws IOException {
        // s collects the servlet elements and m the mappings, so all servlets come before all
        // mappings in web.xml.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<web-app>\n"), m = new StringBuilder();
        for (int i = 0; i < patternsAndClasses.length; i += 2) {
            // The index keeps names unique: "a.B$C" at i=2 becomes "B_C2". An odd number of
            // arguments throws ArrayIndexOutOfBoundsException.
            String cls = patternsAndClasses[i + 1], sn = cls.substring(cls.lastIndexOf('.') + 1).replace('$', '_') + i;
            s.append("<servlet><servlet-name>").append(sn).append("</servlet-name><servlet-class>").append(cls)
                .append("</servlet-class></servlet>\n");
            m.append("<servlet-mapping><servlet-name>").append(sn).append("</servlet-name><url-pattern>")
                .append(patternsAndClasses[i]).append("</url-pattern></servlet-mapping>\n");
        }
        write("deploy/" + name + "/WEB-INF/web.xml", s.append(m).append("</web-app>\n").toString());
        return new File(root, "deploy/" + name);
    }

    /** Starts the server in this JVM, waits until its startup deployment is complete, then starts the stand-in. */
    public TestServer start() throws Exception {
        boot();
        // Polls every 100 ms for up to 60 seconds.
        long until = System.currentTimeMillis() + 60000;
        while (!ready()) {
            if (System.currentTimeMillis() > until) throw new IllegalStateException("server not ready");
            Thread.sleep(100);
        }
        web = new WebServer(httpPort, "127.0.0.1", jrppPort, docroot, ssl);
        return this;
    }

    /** Starts the server only (its startup deployment goes on in the background). */
    public void boot() throws Exception {
        JRun.main(new String[] {root.getPath()});
    }

    /** Ready when a READY probe (12) gets no BUSY (38). */
    public boolean ready() {
        try {
            // A BUSY answer, a refused connection and a read timeout all count as not ready.
            property("ready");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The text answered (14) to a property query (13) on a new JRPP connection, after a READY probe. */
    public String property(String name) throws IOException {
        try (Socket s = jrpp()) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(JRunProxyProtocol.READY);
            out.writeInt(JRunProxyProtocol.GET_PROPERTY);
            // writeBytes sends the low byte of each char, so the int length equals the byte count
            // only for Latin-1 names.
            out.writeInt(name.length());
            out.writeBytes(name);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Any answer other than PROPERTY, BUSY included, is reported as an IOException.
            if (in.readInt() != JRunProxyProtocol.PROPERTY) throw new IOException("busy");
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new String(text, StandardCharsets.ISO_8859_1);
        }
    }

    /** Adds a ClusterService: this server's RMI registry on port, its peer's on peerPort (loopback). */
    public TestServer cluster(int port, int peerPort) throws IOException {
        write("SERVER-INF/jrun.xml", read("SERVER-INF/jrun.xml").replace("</jrun-server>", "<service class=\"solberel.cluster.ClusterService\""
            + " name=\"ClusterService\"><attribute name=\"port\">" + port + "</attribute><attribute name=\"peers\">127.0.0.1:"
            + peerPort + "</attribute></service>\n</jrun-server>"));
        return this;
    }

    /** Runs this server in another JVM under the server name given (output in out.log), without a stand-in. */
    public Process fork(String serverName) throws IOException {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "solberel.kernel.JRun", root.getPath(), serverName)
            .redirectErrorStream(true).redirectOutput(new File(root, "out.log")).start();
    }

    /** A new JRPP connection to the server (TLS if ssl()). */
    public Socket jrpp() throws IOException {
        Socket s = (ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket("127.0.0.1", jrppPort);
        // A 20-second read timeout makes a hung server fail the test instead of blocking it.
        s.setSoTimeout(20000);
        return s;
    }

    public void stop() throws Exception {
        if (web != null) web.stop();
        JRun.stop();
    }

    /** The body of a GET through the stand-in; fails unless the status is 200. */
    public String get(String path) throws IOException {
        Response r = fetch("GET", path, null);
        if (r.status != 200) throw new AssertionError("GET " + path + ": " + r.status + " " + r.body);
        return r.body;
    }

    /** An HTTP request through the stand-in; headers as "Name: value". */
    public Response fetch(String method, String path, byte[] body, String... headers) throws IOException {
        // NO_PROXY keeps system proxy settings from routing loopback requests.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection(Proxy.NO_PROXY);
        // Redirects are returned as they are, so tests see the 3xx status and its Location.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setReadTimeout(20000);
        // Each header is split at its first ':'; a header without ':' throws.
        for (String h : headers) c.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // getInputStream throws for statuses of 400 and above, so the error stream is read; it may
        // be null when there is no body.
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
            in.close();
        }
        r.bytes = b.toByteArray();
        // ISO-8859-1 maps every byte to one char, so decoding never fails and the bytes
        // round-trip.
        r.body = new String(r.bytes, StandardCharsets.ISO_8859_1);
        return r;
    }

    public static class Response {
        public int status;
        public String body;
        public byte[] bytes;
        public Map<String, List<String>> headers;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Names match ignoring case; the status line's null key never matches. Only the
                // first value is returned.
                if (name.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
            }
            return null;
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
        } else {
            // Files.copy fails on an existing target, which cannot happen under the fresh
            // temporary root.
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
