package jrun.j2ee;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/** The factory of a container this server build does not hold: its modules are logged and skipped, so the rest of an EAR runs. */
public abstract class StandInModuleFactory extends J2EEModuleFactory {
    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning("No container for this module in this server: " + deploymentOrigin + " skipped");
        return new ArrayList();
    }
}
