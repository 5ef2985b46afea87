package jrun.jsp;

import java.security.CodeSource;

public class JSPClassLoader extends ClassLoader {
    public JSPClassLoader(String className, JSPEngine engine, CodeSource codeSource) { }
    public JSPClassLoader() {}
}
