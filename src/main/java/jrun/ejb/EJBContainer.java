package jrun.ejb;

import jrun.j2ee.J2EEModule;

public abstract class EJBContainer extends J2EEModule {
    public EJBMetaDataPlaceholder getEJBMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public EJBContainer() {}
}
