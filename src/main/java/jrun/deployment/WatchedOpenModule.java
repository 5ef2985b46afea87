/*
 * Watches an exploded module directory for the deployer. When descriptor URLs are given, the
 * constructor records each one's modification time, and changed() compares them again. With none
 * recorded, it keeps the newest modification time anywhere under the directory, and changed()
 * recomputes that. A directory that is gone never counts as changed; exists() reports that case
 * instead.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import jrun.j2ee.J2EEModuleFactory;
import solberel.util.URLUtil;

/**
 * An exploded module: changed when one of its descriptors changes or goes; without
 * descriptors (an invalid directory) when anything in the directory is newer.
 */
public class WatchedOpenModule extends WatchedDeployment {
    private final File dir;
    private final Map times = new HashMap();
    private final long newest;

    public WatchedOpenModule(URL url, File dir, Collection modules, J2EEModuleFactory factory, Collection resources) throws IOException {
        super(url, modules, factory, null);
        this.dir = dir;
        if (resources != null) {
            for (Iterator i = resources.iterator(); i.hasNext();) {
                URL r = (URL) i.next();
                times.put(r, new Long(URLUtil.toFile(r).lastModified()));
            }
        }
        // Stays zero when descriptors are recorded, since only the empty-map branch of changed()
        // reads it.
        newest = times.isEmpty() ? newest(dir) : 0;
    }

    /**
     * Recursive walk returning the largest lastModified of f and everything below it; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static long newest(File f) {
        long t = f.lastModified();
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            t = Math.max(t, newest(files[i]));
        return t;
    }

    public boolean exists() { return dir.exists(); }

    public boolean changed() {
        if (!dir.exists())
            return false;
        if (times.isEmpty())
            return newest(dir) != newest;
        for (Iterator i = times.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // A deleted descriptor reads 0 from lastModified, so it also counts as changed.
            if (URLUtil.toFile((URL) e.getKey()).lastModified() != ((Long) e.getValue()).longValue())
                return true;
        }
        return false;
    }
}
