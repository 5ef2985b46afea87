package solberel.util;

import java.net.URL;

/** A loader under a CompositeClassLoader. */
public class CompositeClassLoaderChild extends JRunURLClassLoader {
    public CompositeClassLoaderChild(URL[] urls, CompositeClassLoader parent) {
        super(urls, parent);
    }

    public CompositeClassLoader getCompositeClassLoader() {
        return (CompositeClassLoader) getParent();
    }
}
