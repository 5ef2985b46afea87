package solberel.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URL class loader that can be told to look in its own URLs (and those of
 * given loaders, in order) before its parents: load-system-classes-first false.
 */
public class JRunURLClassLoader extends URLClassLoader {
    private JRunURLClassLoader[] loadFrom;

    public JRunURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void setLoadFrom(JRunURLClassLoader[] loadFrom) {
        this.loadFrom = loadFrom;
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // the platform and the servlet API always come from the server
        if (loadFrom != null && !name.startsWith("java.") && !name.startsWith("javax.servlet.")) {
            for (int i = 0; i < loadFrom.length; i++) {
                Class c = loadFrom[i].findOwnClass(name);
                if (c != null)
                    return c;
            }
        }
        return super.loadClass(name, resolve);
    }

    /** The class as this loader defines it from its own URLs, or null. */
    Class findOwnClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class c = findLoadedClass(name);
            try {
                return c != null ? c : findClass(name);
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }
    }
}
