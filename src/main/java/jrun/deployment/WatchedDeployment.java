package jrun.deployment;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import jrun.j2ee.J2EEModuleFactory;

public abstract class WatchedDeployment {
    public Iterator getJ2EEModules() { throw new UnsupportedOperationException("skeleton"); }
    public URL getURL() { throw new UnsupportedOperationException("skeleton"); }
    public boolean changed() { throw new UnsupportedOperationException("skeleton"); }
    public boolean exists() { throw new UnsupportedOperationException("skeleton"); }
    public J2EEModuleFactory getFactory() { throw new UnsupportedOperationException("skeleton"); }
    public File getTempFile() { throw new UnsupportedOperationException("skeleton"); }
    public WatchedDeployment() {}
}
