package jrun.j2ee.metadata;

public class EJBLocalRefMetaData {
    public String getJNDIName() { throw new UnsupportedOperationException("skeleton"); }
    public EJBLocalRefMetaData() {}
}
