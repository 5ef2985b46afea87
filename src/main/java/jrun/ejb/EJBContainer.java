// Stand-in for the EJB container's module type (one per bean); no instance exists in this server build.
package jrun.ejb;

import jrun.j2ee.J2EEModule;

public abstract class EJBContainer extends J2EEModule {
    public abstract EJBMetaData getEJBMetaData();
}
