package jrun.connector;

import jrun.j2ee.J2EEModuleFactory;

public class J2EEConnectorFactory extends J2EEModuleFactory {
    public J2EEConnectorFactory() { }
}
