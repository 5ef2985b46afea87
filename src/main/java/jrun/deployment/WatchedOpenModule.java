package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import jrun.j2ee.J2EEModuleFactory;

public class WatchedOpenModule extends WatchedDeployment {
    public WatchedOpenModule(URL url, File dir, Collection modules, J2EEModuleFactory factory, Collection resources) throws IOException { }
    public WatchedOpenModule() {}
}
