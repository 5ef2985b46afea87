package jrun.j2ee.metadata;

public class EJBRefMetaData {
    public String getJNDIName() { throw new UnsupportedOperationException("skeleton"); }
    public EJBRefMetaData() {}
}
