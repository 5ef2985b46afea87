package solberel.kernel.metadata;

import java.util.Iterator;

public class ServiceMetaData {
    public Iterator getAttributes() { throw new UnsupportedOperationException("skeleton"); }
    public ServiceMetaData() {}
}
