package solberel.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import solberel.util.FileUtils;

/**
 * Finds the files of a web application by resource path: under the
 * jrun-web.xml virtual mappings (resource path -> system path, the longest
 * matching first, "/" for a document root) and then under the root.
 */
public class ResourceManager {
    private final File root;
    private List mappings = Collections.EMPTY_LIST;

    public ResourceManager(String root) {
        this.root = new File(root);
    }

    public void setVirtualMappings(Map map) {
        List list = new ArrayList();
        if (map != null)
            list.addAll(map.entrySet());
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String) ((Map.Entry) o2).getKey()).length() - ((String) ((Map.Entry) o1).getKey()).length();
            }
        });
        mappings = list;
    }

    /** The file for a resource path (existing or not), or null if the path leaves the root. */
    File getFile(String path) {
        try {
            path = FileUtils.normalize(path.replace('\\', '/'));
        } catch (IllegalArgumentException ex) {
            return null;
        }
        for (Iterator i = mappings.iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String vpath = (String) e.getKey();
            if (vpath.endsWith("/"))
                vpath = vpath.substring(0, vpath.length() - 1);
            if (path.equals(vpath) || path.startsWith(vpath + "/")) {
                File base = new File((String) e.getValue());
                if (!base.isAbsolute())
                    base = new File(root, base.getPath());
                File f = new File(base, path.substring(vpath.length()));
                if (f.exists())
                    return f;
            }
        }
        return new File(root, path);
    }

    public Resource getResource(String path) {
        File f = getFile(path);
        return f != null && f.exists() ? new Resource(f) : null;
    }

    public Resource getAbsoluteResource(String path) {
        File f = new File(path);
        return f.exists() ? new Resource(f) : null;
    }

    public String getRealPath(String path) {
        File f = getFile(path);
        return f == null ? null : f.getPath();
    }

    /** The paths of the entries of a directory, directories ending with "/"; null if none. */
    public Set getResourcePaths(String path) {
        File dir = getFile(path);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return null;
        if (!path.endsWith("/"))
            path += "/";
        Set set = new TreeSet();
        for (int i = 0; i < files.length; i++)
            set.add(path + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
        return set;
    }
}
