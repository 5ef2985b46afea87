/*
 * One server for the whole class, started in @BeforeClass, serves app jsp, with pages for
 * directives, scripting, standard actions, a tag library from a jar TLD, a .jst tag file and a
 * compile error, and app jspr with reload turned on. Tests share it and some write new pages while
 * it runs, so each page name is used by a single test.
 */
package jrun.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import jrun.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JSP pages of app "jsp" through the web-server stand-in. */
public class JSPServletTest {
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        s = new TestServer();
        String app = "deploy/jsp/";
        // Adds keepGenerated=true to the JSP servlet in the server-wide default-web.xml; the check
        // for the generated .java file in directivesAndScripting relies on it.
        s.write("SERVER-INF/default-web.xml", s.read("SERVER-INF/default-web.xml").replace("<servlet-class>jrun.jsp.JSPServlet</servlet-class>",
            "<servlet-class>jrun.jsp.JSPServlet</servlet-class><init-param><param-name>keepGenerated</param-name><param-value>true</param-value></init-param>"));
        // A servlet made from a JSP file, with init param greeting and load-on-startup, so its
        // class is expected on disk before any request for it.
        s.write(app + "WEB-INF/web.xml", "<web-app><servlet><servlet-name>named</servlet-name><jsp-file>/named.jsp</jsp-file>"
            + "<init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param>"
            + "<load-on-startup>1</load-on-startup></servlet>"
            + "<servlet-mapping><servlet-name>named</servlet-name><url-pattern>/named</url-pattern></servlet-mapping></web-app>");
        s.write(app + "named.jsp", "<%= config.getInitParameter(\"greeting\") %>");
        // Gives "[<0>, <1>, <2>] 42 <% part1": the JSP comment vanishes, the list prints through
        // toString, twice(21) is 42, the escape <\% prints a literal <%, and the include directive
        // pastes in part.jspf.
        s.write(app + "page.jsp", "<%@ page import=\"java.util.*\" contentType=\"text/plain\" %><%-- gone --%>"
            + "<%! int twice(int x) { return 2 * x; } %><% List l = new ArrayList(); for (int i = 0; i < 3; i++) l.add(\"<\" + i + \">\"); %>"
            + "<%= l %> <%= twice(21) %> <\\% <%@ include file=\"part.jspf\" %>");
        s.write(app + "part.jspf", "part1");
        // property="*" copies the request parameter time into the Date, so ?time=86400000 prints
        // 86400000 twice; the included page receives p as "x" + 2, that is "x2".
        s.write(app + "actions.jsp", "<jsp:useBean id=\"d\" class=\"java.util.Date\" scope=\"request\"><jsp:setProperty name=\"d\" property=\"*\"/></jsp:useBean>"
            + "<jsp:getProperty name=\"d\" property=\"time\"/> <%= d.getTime() %>"
            + " <jsp:include page=\"inc/shown.jsp\"><jsp:param name=\"p\" value=\"<%= \"x\" + 2 %>\"/></jsp:include>");
        s.write(app + "inc/shown.jsp", "p=<%= request.getParameter(\"p\") %>");
        // The text "lost" before and after the forward must not reach the client; the output is
        // only "p=f".
        s.write(app + "forward.jsp", "lost<jsp:forward page=\"inc/shown.jsp\"><jsp:param name=\"p\" value=\"f\"/></jsp:forward>lost");
        // LoopTag with count 3 runs its body three times, and i is the scripting variable the TLD
        // declares, giving "[0][1][2]".
        s.write(app + "tags.jsp", "<%@ taglib prefix=\"d\" uri=\"http://jrun.test/demo\" %><d:loop count=\"3\">[<%= i %>]</d:loop>");
        // Tag file under WEB-INF/jst: the attribute title becomes a variable and getBody() gives
        // the evaluated body, so title "T1" with body "x2" prints "<b>T1</b>(x2)".
        s.write(app + "WEB-INF/jst/box.jst", "<%@ attribute name=\"title\" %><b><%= title %></b>(<%= getBody() %>)");
        s.write(app + "jst.jsp", "<%@ taglib prefix=\"t\" uri=\"/WEB-INF/jst\" %><t:box title=\"<%= \"T\" + 1 %>\">x<%= 2 %></t:box>");
        s.write(app + "bad.jsp", "<html>\n<% int x = 5 %>\n</html>");
        new File(s.root, app + "WEB-INF/lib").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(s.root, app + "WEB-INF/lib/demo.jar")));
        jar.putNextEntry(new JarEntry("META-INF/demo.tld"));
        jar.write(("<taglib><tlib-version>1.0</tlib-version><jsp-version>1.2</jsp-version><short-name>d</short-name>"
            + "<uri>http://jrun.test/demo</uri><tag><name>loop</name><tag-class>" + LoopTag.class.getName() + "</tag-class>"
            + "<variable><name-given>i</name-given><variable-class>java.lang.Integer</variable-class></variable>"
            + "<attribute><name>count</name><required>true</required></attribute></tag></taglib>").getBytes("UTF-8"));
        jar.close();
        s.write("deploy/jspr/WEB-INF/web.xml", "<web-app/>");
        s.write("deploy/jspr/WEB-INF/jrun-web.xml", "<jrun-web-app><reload>true</reload></jrun-web-app>");
        // hits is a declaration, so it is a field of the page instance; it counts up while one
        // instance serves and starts at 1 again in a newly loaded one.
        s.write("deploy/jspr/count.jsp", "<%! int hits; %><%= ++hits %>");
        s.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    @Test
    public void directivesAndScripting() throws Exception {
        TestServer.Response r = s.fetch("GET", "/jsp/page.jsp", null);
        assertEquals("[<0>, <1>, <2>] 42 <% part1", r.body);
        assertTrue(r.header("Content-Type").startsWith("text/plain"));
        assertTrue(new File(s.root, "deploy/jsp/WEB-INF/jsp/jrun__page_2e_jsp.java").isFile());
    }

    @Test
    public void pageAndIncludeChangesRetranslate() throws Exception {
        s.write("deploy/jsp/again.jsp", "v1 <%@ include file=\"again.jspf\" %>");
        File inc = s.write("deploy/jsp/again.jspf", "i1");
        assertEquals("v1 i1", s.get("/jsp/again.jsp"));
        File page = s.write("deploy/jsp/again.jsp", "v2 <%@ include file=\"again.jspf\" %>");
        // Moving the time 2 s ahead makes the change visible even where timestamps are coarse; the
        // same holds for the include below.
        page.setLastModified(page.lastModified() + 2000);
        assertEquals("v2 i1", s.get("/jsp/again.jsp"));
        s.write("deploy/jsp/again.jspf", "i2");
        inc.setLastModified(inc.lastModified() + 2000);
        assertEquals("v2 i2", s.get("/jsp/again.jsp"));
    }

    @Test
    public void reloadKeepsAnUnchangedPageAndReloadsAChangedClass() throws Exception {
        assertEquals("1", s.get("/jspr/count.jsp"));
        // After the pause the unchanged page must keep its instance, so the count goes on to 2;
        // after the class file's time moves ahead, a fresh class starts again at 1.
        Thread.sleep(1600);
        assertEquals("2", s.get("/jspr/count.jsp"));
        File cls = new File(s.root, "deploy/jspr/WEB-INF/jsp/" + Utils.getPageClassName("/count.jsp") + ".class");
        cls.setLastModified(cls.lastModified() + 2000);
        Thread.sleep(1600);
        assertEquals("1", s.get("/jspr/count.jsp"));
    }

    @Test
    public void standardActions() throws Exception {
        assertEquals("86400000 86400000 p=x2", s.get("/jsp/actions.jsp?time=86400000"));
        assertEquals("p=f", s.get("/jsp/forward.jsp"));
    }

    @Test
    public void customTagFromAJarTld() throws Exception {
        assertEquals("[0][1][2]", s.get("/jsp/tags.jsp"));
    }

    @Test
    public void jstTag() throws Exception {
        assertEquals("<b>T1</b>(x2)", s.get("/jsp/jst.jsp"));
    }

    @Test
    public void jspFileServletLoadedAtStartWithInitParams() throws Exception {
        assertTrue(new File(s.root, "deploy/jsp/WEB-INF/jsp/" + Utils.getPageClassName("/named.jsp") + ".class").exists());
        assertEquals("hi", s.get("/jsp/named"));
    }

    @Test
    public void compileErrorIs500NamingPageAndLine() throws Exception {
        TestServer.Response r = s.fetch("GET", "/jsp/bad.jsp", null);
        assertEquals(500, r.status);
        // Accepts the message with the quote marks HTML-escaped as &#39; or unescaped.
        assertTrue(r.body, r.body.contains("/bad.jsp:2: &#39;;&#39; expected") || r.body.contains("/bad.jsp:2: ';' expected"));
    }

    @Test
    public void missingPageIs404() throws Exception {
        assertEquals(404, s.fetch("GET", "/jsp/none.jsp", null).status);
    }
}
