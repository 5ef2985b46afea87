package jrun.j2ee.metadata;

public class EJBRefMetaData {
    protected String jndiName;

    public String getJNDIName() { return jndiName; }
}
