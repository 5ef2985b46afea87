package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerJ2EEMetaData extends J2EEMetaData {
    /** EJBLocalRefMetaData; none are read while the EJB container is a stand-in. */
    protected List ejbLocalRefs = new ArrayList();

    public Iterator getEJBLocalRefs() { return ejbLocalRefs.iterator(); }
}
