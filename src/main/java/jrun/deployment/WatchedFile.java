package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import jrun.j2ee.J2EEModuleFactory;

/** An archive: changed when its time or length differs (so a half-copied one is tried again). */
public class WatchedFile extends WatchedDeployment {
    private final File file;
    private final long lastModified;
    private final long length;

    public WatchedFile(URL url, File file, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException {
        super(url, modules, factory, tempFile);
        this.file = file;
        lastModified = file.lastModified();
        length = file.length();
    }

    public boolean exists() { return file.exists(); }
    public boolean changed() { return file.exists() && (file.lastModified() != lastModified || file.length() != length); }
}
