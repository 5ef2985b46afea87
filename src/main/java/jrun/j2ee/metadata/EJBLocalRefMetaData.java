package jrun.j2ee.metadata;

public class EJBLocalRefMetaData {
    protected String jndiName;

    public String getJNDIName() { return jndiName; }
}
