package jrun.j2ee.metadata;

import java.util.Iterator;

public class J2EEMetaData {
    public Iterator getEJBRefs() { throw new UnsupportedOperationException("skeleton"); }
    public J2EEMetaData() {}
}
