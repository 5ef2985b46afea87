package jrun.jsp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Loads one generated page class (and its inner classes, and the JST classes it uses)
 * from the engine's output directory; everything else, and a page with no class file
 * there (a precompiled page), comes from the web application's loader.
 */
public class JSPClassLoader extends ClassLoader
{
    private final String className;
    private final JSPEngine engine;
    private final ProtectionDomain domain;

    public JSPClassLoader(String className, JSPEngine engine, CodeSource codeSource)
    {
        super(Thread.currentThread().getContextClassLoader());
        this.className = className;
        this.engine = engine;
        this.domain = new ProtectionDomain(codeSource, null);
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class c = findLoadedClass(name);
        if (c == null && name.indexOf('.') < 0)
        {
            if (!name.equals(className) && !name.startsWith(className + "$"))
                c = engine.getLoadedJSTClass(name);
            File f = new File(engine.getOutputDir(), name + ".class");
            if (c == null && f.isFile())
            {
                try
                {
                    byte[] b = Files.readAllBytes(f.toPath());
                    c = defineClass(name, b, 0, b.length, domain);
                }
                catch (IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
        if (c == null)
            return super.loadClass(name, resolve);
        if (resolve)
            resolveClass(c);
        return c;
    }
}
