package solberel.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

/**
 * The class loader of a web application with reload on. The classes of its
 * URLs are defined by a child loader; once a class file has changed since it
 * was loaded, a new child takes over, so loading gives a new Class. With
 * compile, a .java newer than its .class is compiled first.
 */
public class DynamicClassLoader extends JRunURLClassLoader {
    private final boolean compile;
    private JRunURLClassLoader current;
    private final Map loaded = new HashMap();

    public DynamicClassLoader(URL[] urls, ClassLoader parent, boolean compile) {
        super(urls, parent);
        this.compile = compile;
        // The child gets the same URLs and parent. This loader records times, while the child
        // defines the classes.
        current = new JRunURLClassLoader(urls, parent);
    }

    /** Called under this loader's lock (it is not parallel capable). */
    protected Class findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/');
        // Compiling first means the .class found next is the fresh one.
        if (compile)
            compile(path);
        URL url = findResource(path + ".class");
        if (url == null)
            throw new ClassNotFoundException(name);
        try {
            URLConnection c = url.openConnection();
            // For a class inside a jar, the time of the jar file is used.
            URL file = c instanceof JarURLConnection ? ((JarURLConnection) c).getJarFileURL() : url;
            // For file: URLs the file's own time is used rather than a connection header.
            Long time = new Long("file".equals(file.getProtocol()) ? URLUtil.toFile(file).lastModified() : c.getLastModified());
            Long seen = (Long) loaded.put(path, time);
            // A time different from the recorded one means a change. A new child loader takes over
            // and the record is reset, so every class is defined anew and old Class objects stay
            // with the old child.
            if (seen != null && !seen.equals(time)) {
                current = new JRunURLClassLoader(getURLs(), getParent());
                loaded.clear();
                loaded.put(path, time);
            }
        } catch (IOException ex) {
            throw new ClassNotFoundException(name, ex);
        }
        // findOwnClass returning null counts as not found.
        Class c = current.findOwnClass(name);
        if (c == null)
            throw new ClassNotFoundException(name);
        return c;
    }

    private void compile(String path) {
        URL url = findResource(path + ".java");
        if (url == null || !"file".equals(url.getProtocol()))
            return;
        try {
            File java = new File(url.toURI());
            // Strips ".java" (5 characters) to get the class file beside it.
            File cls = new File(java.getPath().substring(0, java.getPath().length() - 5) + ".class");
            // A missing .class has time 0, so its source is always compiled.
            if (cls.lastModified() >= java.lastModified())
                return;
            File dir = java;
            // Climbs one directory per '/' in the class name. For a/b/C, .../src/a/b/C.java gives
            // .../src/a, whose parent .../src is the output root.
            for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1))
                dir = dir.getParentFile();
            StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
            URL[] urls = getURLs();
            for (int i = 0; i < urls.length; i++)
                cp.append(File.pathSeparator).append(new File(urls[i].toURI()).getPath());
            // Compiler messages go to the standard streams and its result is not checked.
            // findResource then finds whatever .class exists.
            ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.getParent(), "-cp", cp.toString(), java.getPath());
        } catch (URISyntaxException ex) {
            // not a local file
        }
    }
}
