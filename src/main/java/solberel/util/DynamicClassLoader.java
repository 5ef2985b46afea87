package solberel.util;

import java.net.URL;

public class DynamicClassLoader extends JRunURLClassLoader {
    public DynamicClassLoader(URL[] urls, ClassLoader parent, boolean compile) { }
    public DynamicClassLoader() {}
}
