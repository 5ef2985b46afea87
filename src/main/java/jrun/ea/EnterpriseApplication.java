package jrun.ea;

import java.util.Collection;
import java.util.Iterator;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.j2ee.J2EEModule;

public class EnterpriseApplication extends J2EEModule {
    public EnterpriseApplication() { }
    public void setName(String displayName, String deploymentOrigin) { throw new UnsupportedOperationException("skeleton"); }
    public void setDeploymentOrigin(String deploymentOrigin) { throw new UnsupportedOperationException("skeleton"); }
    public void setApplicationMetaData(ApplicationMetaData appMD) { throw new UnsupportedOperationException("skeleton"); }
    public void setDomainName(String domainName) { throw new UnsupportedOperationException("skeleton"); }
    public void addModules(Collection modules) { throw new UnsupportedOperationException("skeleton"); }
    public Collection getEJBModules() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getModules() { throw new UnsupportedOperationException("skeleton"); }
}
