package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import jrun.j2ee.J2EEModuleFactory;

public class WatchedURL extends WatchedDeployment {
    public WatchedURL(URL url, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException { }
    public WatchedURL() {}
}
