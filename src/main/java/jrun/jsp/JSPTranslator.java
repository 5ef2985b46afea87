package jrun.jsp;

import java.io.IOException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class JSPTranslator {
    public JSPTranslator(ServletContext application, JSPEngine engine) { }
    public boolean translate(String pagePathInfo, boolean flag) throws IOException, ServletException { throw new UnsupportedOperationException("skeleton"); }
    public JSPTranslator() {}
}
