/*
 * Turns a module's manifest Class-Path into URLs. A directory's manifest is read from
 * META-INF/MANIFEST.MF, and an archive's manifest from the jar. Paths that are neither a directory
 * nor a file give an empty array.
 */
package solberel.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import solberel.logger.Logger;

public class JarUtils {

    /**
     * The Class-Path entries of the manifest of root (a directory or an archive),
     * resolved against the directory that holds root's entries; never null.
     */
    public static URL[] getClasspathURLs(URL root, Logger logger) {
        List urls = new ArrayList();
        try {
            File file = URLUtil.toFile(root);
            Manifest manifest = null;
            URL base = root;
            if (file.isDirectory()) {
                File mf = new File(file, "META-INF/MANIFEST.MF");
                if (mf.isFile()) {
                    InputStream in = mf.toURI().toURL().openStream();
                    try { manifest = new Manifest(in); } finally { in.close(); }
                }
                // A directory's URL ends with a slash, so lib/a.jar under /m/ resolves to
                // /m/lib/a.jar.
                base = file.toURI().toURL();
            } else if (file.isFile()) {
                JarFile jar = new JarFile(file);
                try { manifest = jar.getManifest(); } finally { jar.close(); }
                // Archive entries are relative to the archive's folder, so lib/a.jar beside
                // /m/x.jar gives /m/lib/a.jar.
                base = file.getParentFile().toURI().toURL();
            }
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) {
                // Entries are split on whitespace.
                for (StringTokenizer st = new StringTokenizer(classPath); st.hasMoreTokens();)
                    urls.add(new URL(base, st.nextToken()));
            }
        } catch (Exception e) {
            // Errors are only logged, and the URLs resolved before the failure are still returned.
            logger.logError(e);
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }
}
