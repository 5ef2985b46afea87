package solberel.util;

import java.net.URL;

public class CompositeClassLoader extends JRunURLClassLoader {
    public CompositeClassLoader(ClassLoader parent) { }
    public CompositeClassLoader create() { throw new UnsupportedOperationException("skeleton"); }
    public void addRegularURLs(URL[] urls) { throw new UnsupportedOperationException("skeleton"); }
    public CompositeClassLoader() {}
}
