// Stand-in for the JCA connector container's module type (DeployerService.getRARs loads it by name); no instance exists in this server build.
package jrun.connector;

import jrun.j2ee.J2EEModule;

public abstract class J2EEConnector extends J2EEModule {
}
