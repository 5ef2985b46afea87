package jrun.servlet.metadata.jrunweb;

public class VirtualMappingMetaData {
    public VirtualMappingMetaData() { }
    public String getSystemPath() { throw new UnsupportedOperationException("skeleton"); }
    public void setSystemPath(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setResourcePath(String path) { throw new UnsupportedOperationException("skeleton"); }
}
