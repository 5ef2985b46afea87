/*
 * Builds EAR archives from nested zips and deploys them, from the deploy directory or through the
 * DeployerService MBean, then checks over HTTP and the platform MBean server that the web module
 * answers at its context root, that services named in jrun-application.xml get their own MBeans,
 * and that deleting the EAR unregisters everything it brought. Inner modules are zipped into the
 * ear folder before that folder is zipped, since each archive must contain the finished inner
 * ones. Each test stops its server in a finally block so a failed assertion still shuts it down.
 */
package jrun.ea;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import jrun.TestServer;
import jrun.deployment.DeployerServiceTest;
import solberel.kernel.ServiceMBean;

/** An EAR archive in the deploy directory runs its web module at its context root and its jrun services; removing it undeploys them. */
public class EnterpriseApplicationTest {

    @Test
    public void earWebModuleAtContextRoot() throws Exception {
        TestServer s = new TestServer();
        s.set("DeployerService", "pollFrequency", "1");
        s.write("web/WEB-INF/web.xml", DeployerServiceTest.webXml("e"));
        // The Shop EAR has a web module at /store, an EJB module and, through
        // jrun-application.xml, the service archive ssl.jar.
        s.write("ear/META-INF/application.xml", "<application><display-name>Shop</display-name>"
            + "<module><web><web-uri>web.war</web-uri><context-root>/store</context-root></web></module>"
            + "<module><ejb>beans.jar</ejb></module></application>");
        s.write("beans/META-INF/ejb-jar.xml", "<ejb-jar/>");
        s.write("ear/META-INF/jrun-application.xml", "<jrun-application><service>ssl.jar</service></jrun-application>");
        s.write("ssl/META-INF/jrun.xml", "<jrun-server><service class=\"jrun.servlet.http.SSLService\" name=\"ShopSSL\">"
            + "<attribute name=\"port\">8443</attribute></service></jrun-server>");
        // Order matters: ssl.jar, web.war and beans.jar must be in ear/ before ear/ itself is
        // zipped into deploy/shop.ear.
        DeployerServiceTest.zip(new File(s.root, "ssl"), new File(s.root, "ear/ssl.jar"));
        DeployerServiceTest.zip(new File(s.root, "web"), new File(s.root, "ear/web.war"));
        DeployerServiceTest.zip(new File(s.root, "beans"), new File(s.root, "ear/beans.jar"));
        DeployerServiceTest.zip(new File(s.root, "ear"), new File(s.root, "deploy/shop.ear"));
        // The ghost EAR names ghost.war, which its archive never contains; the assertions below
        // expect only shop's web module and only shop in EARs, so ghost must deploy none of its
        // modules, not even web.war at /g.
        s.write("ghost/META-INF/application.xml", "<application><display-name>Ghost</display-name><module><web><web-uri>web.war</web-uri>"
            + "<context-root>/g</context-root></web></module><module><web><web-uri>ghost.war</web-uri></web></module></application>");
        DeployerServiceTest.zip(new File(s.root, "web"), new File(s.root, "ghost/web.war"));
        DeployerServiceTest.zip(new File(s.root, "ghost"), new File(s.root, "deploy/ghost.ear"));
        s.start();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            assertEquals("ve", s.get("/store/hi"));
            List<String> webModules = new ArrayList<String>();
            // The Services attribute is an Iterator of ServiceMBean; each web module's name comes
            // from the EAR file and the module, here "shop.ear_web".
            for (Iterator i = (Iterator) mbs.getAttribute(new ObjectName(":service=ServletEngineService"), "Services"); i.hasNext();)
                webModules.add(((ServiceMBean) i.next()).getName());
            assertEquals(Arrays.asList("shop.ear_web"), webModules);
            // The service's MBean domain joins the EAR file name and its display name, "shop.ear"
            // and "Shop", and its Port 8443 comes from the nested jrun.xml.
            assertEquals(8443, mbs.getAttribute(new ObjectName("shop.ear.Shop:service=ShopSSL"), "Port"));
            ObjectName ds = new ObjectName(":service=DeployerService");
            assertEquals(Arrays.asList("shop.ear:service=Shop"), Arrays.asList((String[]) mbs.getAttribute(ds, "EARs")));
            new File(s.root, "deploy/shop.ear").delete();
            // The EAR is deleted from deploy, so its removal is only seen on a later poll; hence
            // the wait rather than a direct check.
            DeployerServiceTest.await("undeployed", () -> s.fetch("GET", "/store/hi", null).status == 404);
            assertEquals(0, ((String[]) mbs.getAttribute(ds, "EARs")).length);
            // Both counts must be 0: no MBean left in a domain starting shop.ear, and no web
            // module MBean under the servlet engine.
            assertEquals(0, mbs.queryNames(new ObjectName("shop.ear*:*"), null).size() + mbs.queryNames(new ObjectName("ServletEngineService:service=shop.ear_web"), null).size());
        } finally {
            s.stop();
        }
    }

    /** Prints whether the request's class loader finds note.txt. */
    public static class Note extends javax.servlet.http.HttpServlet {
        protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res) throws java.io.IOException {
            // Prints true or false depending on whether the context class loader finds note.txt.
            res.getWriter().print(Thread.currentThread().getContextClassLoader().getResource("note.txt") != null);
        }
    }

    @Test
    public void earEntriesStayInsideAndSpacedEarGetsServiceArchiveAndClassPath() throws Exception {
        TestServer s = new TestServer();
        // an entry that climbs to a sibling named like the EAR's expansion directory
        File evil = new File(s.root, "deploy/evil.ear").getCanonicalFile();
        // The trailing x makes a different directory name that starts with the same text.
        String sibling = "evil-" + Integer.toHexString(evil.toURL().toString().hashCode()) + "x";
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(evil))) {
            // The entry has no data; only its path, which climbs out with "../", matters.
            z.putNextEntry(new java.util.zip.ZipEntry("../" + sibling + "/a.txt"));
        }
        // an EAR deployed from a folder with a space, with a service archive and a manifest Class-Path
        s.write("web/WEB-INF/web.xml", "<web-app><servlet><servlet-name>n</servlet-name><servlet-class>" + Note.class.getName()
            + "</servlet-class></servlet><servlet-mapping><servlet-name>n</servlet-name><url-pattern>/n</url-pattern></servlet-mapping></web-app>");
        s.write("ear/META-INF/application.xml", "<application><display-name>Notes</display-name>"
            + "<module><web><web-uri>web.war</web-uri><context-root>/notes</context-root></web></module></application>");
        // Class-Path lib/ is relative to the EAR's folder, so "my apps/lib/note.txt" should reach
        // the web module's class loader, and Note then prints true.
        s.write("ear/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: lib/\n\n");
        s.write("ear/META-INF/jrun-application.xml", "<jrun-application><service>ssl.sar</service></jrun-application>");
        s.write("ssl/META-INF/jrun.xml", "<jrun-server><service class=\"jrun.servlet.http.SSLService\" name=\"NotesSSL\">"
            + "<attribute name=\"port\">8443</attribute></service></jrun-server>");
        s.write("my apps/lib/note.txt", "n");
        DeployerServiceTest.zip(new File(s.root, "ssl"), new File(s.root, "ear/ssl.sar"));
        DeployerServiceTest.zip(new File(s.root, "web"), new File(s.root, "ear/web.war"));
        // notes.ear lies in a folder with a space and outside deploy, so it runs only through the
        // JMX deploy below, whose URL from toURI percent-encodes the space.
        File ear = DeployerServiceTest.zip(new File(s.root, "ear"), new File(s.root, "my apps/notes.ear"));
        s.start();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // Checked after start, when evil.ear in deploy has been processed: nothing may have
            // been written to the sibling directory its entry names.
            assertEquals(false, new File(s.root, "SERVER-INF/temp/" + sibling).exists());
            mbs.invoke(new ObjectName(":service=DeployerService"), "deploy", new Object[] { ear.toURI().toURL() },
                new String[] { java.net.URL.class.getName() });
            // The service archive here ends in .sar rather than .jar and must still register its
            // service under notes.ear.Notes.
            assertEquals(8443, mbs.getAttribute(new ObjectName("notes.ear.Notes:service=NotesSSL"), "Port"));
            assertEquals("true", s.get("/notes/n"));
        } finally {
            s.stop();
        }
    }
}
