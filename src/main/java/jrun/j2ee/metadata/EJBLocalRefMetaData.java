package jrun.j2ee.metadata;

/** An ejb-local-ref; none are read while the EJB container is a stand-in. */
public interface EJBLocalRefMetaData {
    String getJNDIName();
}
