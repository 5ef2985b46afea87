package solberel.util;

import java.net.URL;
import java.net.URLClassLoader;

public class JRunURLClassLoader extends URLClassLoader {
    public void setLoadFrom(JRunURLClassLoader[] loadFrom) { throw new UnsupportedOperationException("skeleton"); }
    public JRunURLClassLoader() { super(new URL[0]); }
}
