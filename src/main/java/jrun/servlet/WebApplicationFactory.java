package jrun.servlet;

import jrun.j2ee.J2EEModuleFactory;

public class WebApplicationFactory extends J2EEModuleFactory {
    public WebApplicationFactory() { }
}
