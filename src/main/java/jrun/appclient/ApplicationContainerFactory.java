package jrun.appclient;

import jrun.j2ee.J2EEModuleFactory;

public class ApplicationContainerFactory extends J2EEModuleFactory {
    public ApplicationContainerFactory() { }
}
