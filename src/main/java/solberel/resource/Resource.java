package solberel.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

/**
 * A file of a web application. Its URL is a file: URL (so class loaders use
 * it directly) whose connection gives a null input stream for a directory,
 * as FileServlet expects.
 */
public class Resource {
    private static final int SMALL = 65536;
    private static final URLStreamHandler HANDLER = new URLStreamHandler() {
        protected URLConnection openConnection(URL url) throws IOException {
            File f;
            try {
                f = new File(url.toURI());
            } catch (URISyntaxException ex) {
                f = new File(url.getPath());
            }
            final File file = f;
            return new URLConnection(url) {
                public void connect() { }
                public InputStream getInputStream() throws IOException { return open(file); }
                public long getLastModified() { return file.lastModified(); }
                public int getContentLength() { return file.isDirectory() ? -1 : (int) file.length(); }
            };
        }
    };

    private final File file;

    Resource(File file) {
        this.file = file;
    }

    public URL getURL() throws IOException {
        return new URL(null, file.toURI().toString(), HANDLER);
    }

    /** The content, or null for a directory; a small file comes whole in memory. */
    public InputStream getInputStream() throws IOException {
        return open(file);
    }

    static InputStream open(File file) throws IOException {
        if (file.isDirectory())
            return null;
        if (file.length() <= SMALL)
            return new ResourceByteArrayInputStream(Files.readAllBytes(file.toPath()));
        return new FileInputStream(file);
    }
}
