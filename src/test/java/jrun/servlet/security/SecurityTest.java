/*
 * Exercises web-app security for BASIC login, FORM login and transport guarantees against one
 * server started once for the class. start writes a user store in which ann has role manager and
 * bob has role clerk. It also inserts an SSL service ahead of the deployer in jrun.xml and deploys
 * two apps built with app and constraint. Every request lands on the Who servlet, which prints the
 * remote user, the auth type and whether the caller is in role boss. That role is linked to
 * manager through security-role-ref.
 */
package jrun.servlet.security;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Base64;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jrun.TestServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web security through the real start, the user store and the web-server stand-in. */
public class SecurityTest {
    public static class Who extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // A logout parameter invalidates the session instead of printing, which lets the form
            // test check that the login page returns.
            if (req.getParameter("logout") != null) {
                req.getSession().invalidate();
                return;
            }
            // isUserInRole("boss") goes through the role link, so ann, a manager, yields true and
            // bob would yield false.
            res.getWriter().print(req.getRemoteUser() + " " + req.getAuthType() + " " + req.isUserInRole("boss"));
        }
    }

    static TestServer s;

    /**
     * The web-resource-collection is left open, so more must close it and may first add
     * http-method elements. Example: more = "</web-resource-collection>" + manager closes the
     * collection and then adds the auth constraint.
     */
    static String constraint(String name, String pattern, String more) {
        return "<security-constraint><web-resource-collection><web-resource-name>" + name + "</web-resource-name><url-pattern>"
            + pattern + "</url-pattern>" + more + "</security-constraint>";
    }

    /**
     * Each app maps Who under pattern with the boss-to-manager role link, and rest supplies the
     * constraints and login-config.
     */
    static void app(String name, String pattern, String rest) throws IOException {
        s.write("deploy/" + name + "/WEB-INF/web.xml", "<web-app><servlet><servlet-name>who</servlet-name><servlet-class>"
            + Who.class.getName() + "</servlet-class><security-role-ref><role-name>boss</role-name><role-link>manager</role-link>"
            + "</security-role-ref></servlet><servlet-mapping><servlet-name>who</servlet-name><url-pattern>" + pattern
            + "</url-pattern></servlet-mapping>" + rest + "</web-app>");
    }

    @BeforeClass
    public static void start() throws Exception {
        s = new TestServer();
        s.write("SERVER-INF/users.properties", "ann=pw,manager\nbob=pw2,clerk\n");
        // The SSL service goes right before the DeployerService element, and its host and port are
        // what the confidential redirect uses to build the https URL.
        s.write("SERVER-INF/jrun.xml", s.read("SERVER-INF/jrun.xml").replace("<service class=\"jrun.deployment.DeployerService\"",
            "<service class=\"jrun.servlet.http.SSLService\" name=\"SSLService\"><attribute name=\"host\">secure.example</attribute>"
            + "<attribute name=\"port\">8443</attribute></service>\n<service class=\"jrun.deployment.DeployerService\""));
        String manager = "<auth-constraint><role-name>manager</role-name></auth-constraint>";
        app("sec", "/*", constraint("basic", "/basic/*", "</web-resource-collection>" + manager)
            + constraint("", "/post/*", "<http-method>POST</http-method></web-resource-collection>" + manager)
            + constraint("", "/ssl/*", "</web-resource-collection><user-data-constraint><transport-guarantee>CONFIDENTIAL"
                + "</transport-guarantee></user-data-constraint>")
            + "<login-config><auth-method>BASIC</auth-method><realm-name>Shop</realm-name></login-config>");
        app("form", "/private/*", constraint("all", "/private/*", "</web-resource-collection>" + manager)
            + "<login-config><auth-method>FORM</auth-method><form-login-config><form-login-page>/login.html</form-login-page>"
            + "<form-error-page>/error.html</form-error-page></form-login-config></login-config>");
        s.write("deploy/form/login.html", "login form");
        s.write("deploy/form/error.html", "login failed");
        s.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        s.stop();
    }

    static TestServer.Response basic(String path, String user) throws IOException {
        // The header carries "user:password" encoded as ISO-8859-1 bytes and then Base64, so
        // "ann:pw" logs in as ann.
        return s.fetch("GET", path, null, "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")));
    }

    @Test
    public void basicWithRightWrongAndMissingCredentials() throws Exception {
        TestServer.Response r = s.fetch("GET", "/sec/basic/x", null);
        // With no credentials the answer is 401 with the realm challenge. A wrong password is 401
        // again, while bob's valid login gives 403 because clerk is not manager.
        assertEquals(401, r.status);
        assertEquals("Basic realm=\"Shop\"", r.header("WWW-Authenticate"));
        assertEquals(401, basic("/sec/basic/x", "ann:wrong").status);
        assertEquals(403, basic("/sec/basic/x", "bob:pw2").status);
        r = basic("/sec/basic/x", "ann:pw");
        assertEquals(200, r.status);
        assertEquals("ann BASIC true", r.body);
    }

    @Test
    public void methodLimitedConstraint() throws Exception {
        // GET is not among the constraint's methods, so it reaches the servlet unauthenticated and
        // prints null, null and false.
        assertEquals("null null false", s.get("/sec/post/x"));
        assertEquals(401, s.fetch("POST", "/sec/post/x", "a=b".getBytes()).status);
    }

    @Test
    public void confidentialRedirectsToHttps() throws Exception {
        TestServer.Response r = s.fetch("GET", "/sec/ssl/x?y=1", null);
        assertEquals(302, r.status);
        // The redirect keeps path and query and swaps in the https scheme with the SSL service's
        // host and port.
        assertEquals("https://secure.example:8443/sec/ssl/x?y=1", r.header("Location"));
    }

    @Test
    public void formLoginRoundTripAndLogout() throws Exception {
        TestServer.Response r = s.fetch("GET", "/form/private/page", null);
        assertEquals("login form", r.body);
        // Keeps only name=value from Set-Cookie, dropping everything from the first semicolon.
        // Later requests then stay in the session that saw the login page.
        String cookie = "Cookie: " + r.header("Set-Cookie").replaceAll(";.*", "");
        byte[] wrong = "j_username=ann&j_password=nope".getBytes(), right = "j_username=ann&j_password=pw".getBytes();
        String form = "Content-Type: application/x-www-form-urlencoded";
        // A bad password renders the form-error-page content.
        assertEquals("login failed", s.fetch("POST", "/form/private/j_security_check", wrong, cookie, form).body);
        r = s.fetch("POST", "/form/private/j_security_check", right, cookie, form);
        assertEquals(302, r.status);
        // A successful login redirects to the page first asked for, and scheme and host are
        // stripped so only the path is compared.
        assertEquals("/form/private/page", r.header("Location").replaceAll("^http://[^/]*", ""));
        assertEquals("ann FORM true", s.fetch("GET", "/form/private/page", null, cookie).body);
        s.fetch("GET", "/form/private/page?logout=1", null, cookie);
        // The logout request invalidated the session, so the same cookie now brings back the login
        // page.
        assertEquals("login form", s.fetch("GET", "/form/private/page", null, cookie).body);
    }
}
