package solberel.resource;

import java.net.URL;
import java.net.URLClassLoader;

public class ResourceURLClassLoader extends URLClassLoader {
    public ResourceURLClassLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }
}
