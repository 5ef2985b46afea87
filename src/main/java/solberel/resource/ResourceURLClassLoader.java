package solberel.resource;

import java.net.URL;

import solberel.util.JRunURLClassLoader;

/** The class loader of a web application without reloading. */
public class ResourceURLClassLoader extends JRunURLClassLoader {
    public ResourceURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
