/*
 * Compilation uses the in-process system compiler, so a runtime without one fails with IOException
 * before anything else is done. The class path is assembled in order: the caller's entries first,
 * then file URLs from each URLClassLoader up the context loader chain, then java.class.path, each
 * path kept at its first position. Only error diagnostics are returned; warnings are suppressed
 * and dropped.
 */
package solberel.compiler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import solberel.util.RB;

/** Compiles one Java source file with the JDK's compiler (javax.tools). */
public class JavaCompiler
{
    /**
     * Compiles source into outDir against the given path entries, the URL class loaders of the
     * context loader's chain and java.class.path. Returns the error diagnostics (empty on success).
     */
    public List compile(File source, File outDir, List path) throws IOException
    {
        javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
            throw new IOException(RB.getString(this, "JavaCompiler.NoCompiler"));
        // LinkedHashSet keeps the first occurrence, so a caller's entry keeps its place ahead of
        // the same path found later.
        Set cp = new LinkedHashSet(path);
        for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent())
        {
            // Loaders of other kinds contribute nothing, so classes that only they can load are
            // not visible to the compiled source.
            URL[] urls = cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0];
            for (int i = 0; i < urls.length; i++)
                if ("file".equals(urls[i].getProtocol()))
                    cp.add(toFile(urls[i]).getPath());
        }
        cp.addAll(Arrays.asList(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        StringBuffer sb = new StringBuffer();
        for (Iterator i = cp.iterator(); i.hasNext(); )
            sb.append(sb.length() > 0 ? File.pathSeparator : "").append(i.next());
        DiagnosticCollector dc = new DiagnosticCollector();
        StandardJavaFileManager fm = javac.getStandardFileManager(dc, null, Charset.forName("UTF-8"));
        try
        {
            // The source is read as UTF-8 both by the file manager and through -encoding;
            // -proc:none skips annotation processing and -g keeps full debug information.
            List options = Arrays.asList(new String[] {"-d", outDir.getPath(), "-encoding", "UTF-8", "-nowarn",
                "-proc:none", "-g", "-classpath", sb.toString()});
            javac.getTask(null, fm, dc, options, null, fm.getJavaFileObjects(new File[] {source})).call();
        }
        finally
        {
            // Closed even when the compile task throws.
            fm.close();
        }
        List errors = new ArrayList();
        for (Iterator i = dc.getDiagnostics().iterator(); i.hasNext(); )
        {
            Diagnostic d = (Diagnostic) i.next();
            if (d.getKind() == Diagnostic.Kind.ERROR)
                errors.add(d);
        }
        return errors;
    }

    /** The jar or directory a class was loaded from ("" for a class of the JDK). */
    public static String locationOf(Class c)
    {
        java.security.CodeSource cs = c.getProtectionDomain().getCodeSource();
        return cs == null ? "" : toFile(cs.getLocation()).getPath();
    }

    private static File toFile(URL u)
    {
        try
        {
            // toURI decodes escapes such as %20; a URL that is not a valid URI falls back to its
            // raw path with the escapes left in.
            return new File(u.toURI());
        }
        catch (Exception e)
        {
            return new File(u.getPath());
        }
    }
}
