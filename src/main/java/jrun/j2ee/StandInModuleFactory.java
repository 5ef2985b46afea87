package jrun.j2ee;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import solberel.util.RB;

/** The factory of a container this server build does not hold: its modules are logged and skipped, so the rest of an EAR runs. */
public abstract class StandInModuleFactory extends J2EEModuleFactory {
    public Collection create(URL url, String deploymentOrigin, String name) {
        getLogger().logWarning(RB.getString(this, "StandInModuleFactory.Skipped", deploymentOrigin));
        return new ArrayList();
    }
}
