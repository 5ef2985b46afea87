package jrun.deployment;

import java.io.File;
import java.io.FileFilter;

/** What a deploy directory may hold: directories and archives, but not SERVER-INF or hidden entries. */
public class DeployDirectoryFilter implements FileFilter {
    public boolean accept(File file) {
        String name = file.getName();
        if (name.startsWith(".") || name.equals("SERVER-INF"))
            return false;
        if (file.isDirectory())
            return true;
        name = name.toLowerCase();
        return name.endsWith(".ear") || name.endsWith(".war") || name.endsWith(".jar") || name.endsWith(".rar") || name.endsWith(".zip");
    }
}
