package jrun.jsp.compiler;

import java.io.IOException;
import javax.servlet.ServletException;

public class JSTTranslatorPlaceholder {
    public boolean translate(String pagePathInfo) throws ServletException, IOException { throw new UnsupportedOperationException("skeleton"); }
    public JSTTranslatorPlaceholder() {}
}
