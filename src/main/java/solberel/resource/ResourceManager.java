package solberel.resource;

import java.util.Map;

public class ResourceManager {
    public Resource getResource(String path) { throw new UnsupportedOperationException("skeleton"); }
    public Resource getAbsoluteResource(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setVirtualMappings(Map mappings) { throw new UnsupportedOperationException("skeleton"); }
    public ResourceManager() {}
}
