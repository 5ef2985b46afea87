package jrun.jsp;

import java.io.FilterInputStream;
import java.util.jar.JarInputStream;

public class JSPEngineClosure extends FilterInputStream {
    public JSPEngineClosure(JSPEngine engine, JarInputStream jis) { super(jis); }
}
