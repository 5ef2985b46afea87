package jrun.ejb;

import jrun.j2ee.J2EEModuleFactory;

public class EJBContainerFactory extends J2EEModuleFactory {
    public EJBContainerFactory() { }
}
