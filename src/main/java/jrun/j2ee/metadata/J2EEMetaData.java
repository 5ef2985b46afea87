package jrun.j2ee.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class J2EEMetaData {
    /** EJBRefMetaData; none are read while the EJB container is a stand-in. */
    protected List ejbRefs = new ArrayList();

    public Iterator getEJBRefs() { return ejbRefs.iterator(); }
}
