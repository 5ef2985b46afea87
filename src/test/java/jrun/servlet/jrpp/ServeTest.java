package jrun.servlet.jrpp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jrun.TestServer;
import org.junit.Test;

/** Issue 2: a server started from its directory serves a mapped servlet and a static file through the stand-in. */
public class ServeTest {
    public static class Hello extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            res.getWriter().print("hello " + req.getParameter("who"));
        }
    }

    @Test
    public void servesServletAndFileAndAnswers404() throws Exception {
        TestServer s = new TestServer();
        s.app("shop", "/hello", Hello.class.getName());
        s.write("deploy/shop/index.html", "<p>static</p>");
        s.start();
        try {
            assertEquals("hello jo", s.get("/shop/hello?who=jo"));
            assertEquals("<p>static</p>", s.get("/shop/index.html"));
            assertEquals(404, s.fetch("GET", "/nothing/here", null).status);
        } finally {
            s.stop();
        }
    }
}
