/*
 * Tracks a deployment reached through a URL connection instead of a local file, judging change
 * only by the connection's last-modified time. The constructor reads that time once and keeps it.
 * Each changed() call opens a fresh connection, reads the time again and compares the two.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import jrun.j2ee.J2EEModuleFactory;

/** A deployment that is not a local file: never removed, changed when its Last-Modified differs. */
public class WatchedURL extends WatchedDeployment {
    private final long lastModified;

    public WatchedURL(URL url, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException {
        super(url, modules, factory, tempFile);
        lastModified = lastModified();
    }

    private long lastModified() {
        try {
            URLConnection c = getURL().openConnection();
            try {
                return c.getLastModified();
            } finally {
                // HTTP connections are released with disconnect. Any other connection is released
                // by opening and closing its input stream.
                if (c instanceof HttpURLConnection) {
                    ((HttpURLConnection) c).disconnect();
                } else {
                    try {
                        c.getInputStream().close();
                    } catch (IOException e) {
                        // nothing was opened
                    }
                }
            }
        } catch (IOException e) {
            // When the connection fails, the stored time is returned, so the check reports no
            // change. During construction the field is still 0, so a first read that fails records
            // 0.
            return lastModified;
        }
    }

    public boolean exists() { return true; }
    public boolean changed() { return lastModified() != lastModified; }
}
