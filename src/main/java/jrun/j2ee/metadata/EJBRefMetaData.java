package jrun.j2ee.metadata;

/** An ejb-ref; none are read while the EJB container is a stand-in. */
public interface EJBRefMetaData {
    String getJNDIName();
}
