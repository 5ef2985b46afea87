package jrun.deployment;

import java.io.FileFilter;

public class DeployDirectoryFilter implements FileFilter {
    public DeployDirectoryFilter() { }
    public boolean accept(java.io.File p0) { throw new UnsupportedOperationException("skeleton"); }
}
