/*
 * Stores each session's serialized bytes as one file per id in a directory that init creates if
 * needed. init must run first, since every other method resolves its file against that directory.
 */
package jrun.servlet.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Keeps each session in a file of its own under the directory given by the "path" property.
 */
public class FileSessionStorage implements SessionStorage {
    private static final String SUFFIX = ".ser";
    private File dir;

    public void init(Properties props) throws IOException {
        dir = new File(props.getProperty("path"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    public void destroy() {
    }

    /**
     * URL-encoding keeps characters that are illegal in a file name out of the path, so an id a/b
     * maps to a%2Fb.ser.
     */
    private File file(String id) throws IOException {
        return new File(dir, URLEncoder.encode(id, "UTF-8") + SUFFIX);
    }

    public void store(String id, InputStream in, int length) throws IOException {
        Files.copy(in, file(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public InputStream retrieve(String id) throws IOException {
        return new FileInputStream(file(id));
    }

    public void remove(String id) throws IOException {
        file(id).delete();
    }

    /**
     * Deletes only files ending in the suffix, so other files in the directory survive. If the
     * directory is gone, listFiles returns null, which the loop condition handles.
     */
    public void purge() {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(SUFFIX)) {
                files[i].delete();
            }
        }
    }
}
