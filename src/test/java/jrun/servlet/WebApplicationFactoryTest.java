/*
 * Deploys one application whose own web.xml and jrun-web.xml are merged over the server defaults,
 * then fetches three URLs under its context root to check which servlet handles each. The
 * application is expected to win over the defaults for a shared servlet name and for a
 * url-pattern.
 */
package jrun.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jrun.TestServer;
import jrun.deployment.DeployerServiceTest;

/** default-web.xml merged under an application: the application's servlet name and url-pattern win. */
public class WebApplicationFactoryTest {

    @Test
    public void applicationOverridesDefaultWebXml() throws Exception {
        TestServer s = new TestServer();
        // The same servlet class is registered under both names, so both mapped URLs are expected
        // to give the same reply.
        String hello = DeployerServiceTest.Hello.class.getName();
        s.write("deploy/app/WEB-INF/web.xml", "<web-app><context-param><param-name>v</param-name><param-value>a</param-value></context-param>"
            + "<servlet><servlet-name>JSPServlet</servlet-name><servlet-class>" + hello + "</servlet-class></servlet>"
            + "<servlet><servlet-name>mine</servlet-name><servlet-class>" + hello + "</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>mine</servlet-name><url-pattern>/servlet/*</url-pattern></servlet-mapping></web-app>");
        // The context root /m is why every URL below starts with /m.
        s.write("deploy/app/WEB-INF/jrun-web.xml", "<jrun-web-app><context-root>/m</context-root></jrun-web-app>");
        s.write("deploy/app/page.txt", "file");
        s.start();
        try {
            // A .jsp request is expected to reach the application's own servlet named JSPServlet
            // rather than the default one.
            assertEquals("va", s.get("/m/x.jsp"));
            assertEquals("va", s.get("/m/servlet/Anything"));
            // A plain file must still be served as its content, so the merge must keep static file
            // serving.
            assertEquals("file", s.get("/m/page.txt"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            s.stop();
        }
    }
}
