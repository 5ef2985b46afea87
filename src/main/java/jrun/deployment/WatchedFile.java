package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import jrun.j2ee.J2EEModuleFactory;

public class WatchedFile extends WatchedDeployment {
    public WatchedFile(URL url, File file, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException { }
    public WatchedFile() {}
}
