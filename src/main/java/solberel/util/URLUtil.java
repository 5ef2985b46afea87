/*
 * Makes module URLs usable as local files by expanding archives into the temporary directory,
 * extracting single archive entries and converting file: URLs to File. Each archive gets a fixed
 * directory named after its file name plus the hex hash of its whole URL string, so deploying the
 * same URL again reuses that directory. getNestedFile writes into a separate "-nested" directory
 * and expands archive entries through makeExpandedLocalCopy. Archives are opened with URL caches
 * off.
 */
package solberel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class URLUtil {

    /**
     * Expands the archive at url into a directory of tempDirectory, one fixed
     * directory per archive, emptied first; returns that directory.
     */
    public static File makeExpandedLocalCopy(URL url, String tempDirectory) throws IOException {
        // For file:/d/app.ear the name is "app-" followed by the hex of the URL string's hashCode.
        String name = FileUtils.extractPrefix(url.getPath()) + "-" + Integer.toHexString(url.toString().hashCode());
        File dir = new File(tempDirectory, name);
        // Emptying the directory first keeps files from an earlier expansion of the same URL from
        // surviving.
        FileUtils.delete(dir);
        dir.mkdirs();
        ZipInputStream in = new ZipInputStream(open(url));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                File f = new File(dir, e.getName());
                // Any entry whose canonical path lands outside dir, such as ../x, aborts with an
                // IOException.
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    throw new IOException("Bad entry " + e.getName() + " in " + url);
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    copy(in, f);
                    // The entry's time is kept when the archive records one; otherwise the file
                    // keeps the time it was written.
                    if (e.getTime() > 0)
                        f.setLastModified(e.getTime());
                }
            }
        } finally {
            in.close();
        }
        return dir.getCanonicalFile();
    }

    /**
     * Extracts entryName of the archive at archiveURL into tempDirectory and
     * returns its URL; a nested archive is returned expanded.
     */
    public static URL getNestedFile(URL archiveURL, String entryName, String tempDirectory) throws IOException {
        entryName = uriSlash(entryName);
        // This directory is not emptied; a found entry overwrites its earlier copy.
        File dir = new File(tempDirectory, FileUtils.extractPrefix(archiveURL.getPath()) + "-" + Integer.toHexString(archiveURL.toString().hashCode()) + "-nested");
        File f = new File(dir, entryName);
        ZipInputStream in = new ZipInputStream(open(archiveURL));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Only the first entry with exactly this name is copied, and names are compared
                // after uriSlash.
                if (e.getName().equals(entryName)) {
                    f.getParentFile().mkdirs();
                    copy(in, f);
                    break;
                }
            }
        } finally {
            in.close();
        }
        // A file left here by an earlier call also passes this check.
        if (!f.isFile())
            throw new IOException(entryName + " not found in " + archiveURL);
        String ext = FileUtils.getExtension(entryName).toLowerCase();
        // Nested archives come back as their expanded directory rather than the archive file.
        if (ext.equals("war") || ext.equals("jar") || ext.equals("rar") || ext.equals("zip"))
            return makeExpandedLocalCopy(f.toURI().toURL(), tempDirectory).toURI().toURL();
        return f.toURI().toURL();
    }

    /** Backslashes to slashes, without a leading slash. */
    public static String uriSlash(String uri) {
        uri = uri.replace('\\', '/');
        // For example, \a\b.jar becomes a/b.jar.
        while (uri.startsWith("/"))
            uri = uri.substring(1);
        return uri;
    }

    /** The URL of the directory that holds the deployment origin (or url). */
    public static URL generateURLDirectory(URL url, String deploymentOrigin) throws IOException {
        URL origin = deploymentOrigin != null ? new URL(deploymentOrigin) : url;
        // A directory URL goes to its parent and a file URL to its folder, so file:/d/a.ear and
        // file:/d/w/ both give file:/d/.
        return new URL(origin, origin.getPath().endsWith("/") ? ".." : ".");
    }

    /** The local file of a file: URL, whether its path is %-encoded or not. */
    public static File toFile(URL url) {
        // The raw path is tried first. If no such file exists, toURI decodes escapes such as %20.
        // A URL that is not a valid URI keeps the raw path.
        File f = new File(url.getFile());
        if (!f.exists()) {
            try {
                f = new File(url.toURI());
            } catch (Exception e) {
                // keep the plain path
            }
        }
        return f;
    }

    private static InputStream open(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        return c.getInputStream();
    }

    private static void copy(InputStream in, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[8192];
            // On a ZipInputStream, read returns -1 at the end of the current entry, so only that
            // entry is copied.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } finally {
            out.close();
        }
    }
}
