package solberel.service;

import jrun.j2ee.J2EEModuleFactory;

public class ServiceFactory extends J2EEModuleFactory {
    public ServiceFactory() { }
}
