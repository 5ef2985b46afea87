package solberel.util;

import java.net.URL;

/** The deployer's class loader, to which enterprise applications add their class path. */
public class CompositeClassLoader extends JRunURLClassLoader {
    public CompositeClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /** A new, empty loader with the same parent. */
    public CompositeClassLoader create() {
        return new CompositeClassLoader(getParent());
    }

    public void addRegularURLs(URL[] urls) {
        for (int i = 0; urls != null && i < urls.length; i++)
            addURL(urls[i]);
    }
}
