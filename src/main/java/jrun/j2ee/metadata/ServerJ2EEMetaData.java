package jrun.j2ee.metadata;

import java.util.Iterator;

public class ServerJ2EEMetaData extends J2EEMetaData {
    public Iterator getEJBLocalRefs() { throw new UnsupportedOperationException("skeleton"); }
    public ServerJ2EEMetaData() {}
}
