package jrun.ea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jrun.ea.metadata.ApplicationMetaData;
import jrun.ejb.EJBContainer;
import jrun.j2ee.J2EEModule;

/** An EAR: its lifecycle drives its modules, in application.xml order (stop and destroy in reverse). */
public class EnterpriseApplication extends J2EEModule {
    private final List modules = new ArrayList();
    private String deploymentOrigin;
    private ApplicationMetaData appMetaData;

    /** Names the application after its display-name, made fit for an ObjectName. */
    public void setName(String displayName, String deploymentOrigin) {
        setName(displayName.replaceAll("[,=:\"*?\\n]", "_"));
        this.deploymentOrigin = deploymentOrigin;
    }

    public void setDeploymentOrigin(String deploymentOrigin) { this.deploymentOrigin = deploymentOrigin; }
    public void setApplicationMetaData(ApplicationMetaData appMD) { appMetaData = appMD; }
    public void addModules(Collection modules) { this.modules.addAll(modules); }
    public Iterator getModules() { return modules.iterator(); }

    public Collection getEJBModules() {
        Collection ejbs = new ArrayList();
        for (Iterator i = modules.iterator(); i.hasNext();) {
            Object m = i.next();
            if (m instanceof EJBContainer)
                ejbs.add(m);
        }
        return ejbs;
    }

    public void init() throws Exception {
        super.init();
        for (Iterator i = modules.iterator(); i.hasNext();)
            ((J2EEModule) i.next()).init();
    }

    public void start() throws Exception {
        super.start();
        for (Iterator i = modules.iterator(); i.hasNext();)
            ((J2EEModule) i.next()).start();
    }

    public void postStart() throws Exception {
        for (Iterator i = modules.iterator(); i.hasNext();)
            ((J2EEModule) i.next()).postStart();
    }

    public void stop() throws Exception {
        for (int i = modules.size() - 1; i >= 0; i--) {
            try {
                ((J2EEModule) modules.get(i)).stop();
            } catch (Exception e) {
                getLogger().logError(e);
            }
        }
        super.stop();
    }

    /** Destroys the modules, then unregisters the application. */
    public void destroy() throws Exception {
        for (int i = modules.size() - 1; i >= 0; i--) {
            try {
                ((J2EEModule) modules.get(i)).destroy();
            } catch (Exception e) {
                getLogger().logError(e);
            }
        }
        modules.clear();
        super.destroy();
    }
}
