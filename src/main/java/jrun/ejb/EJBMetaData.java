// Stand-in for the EJB container's bean descriptor; no instance exists in this server build.
package jrun.ejb;

public interface EJBMetaData {
    String getJNDIName();
}
