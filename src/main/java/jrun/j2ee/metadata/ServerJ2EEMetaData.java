package jrun.j2ee.metadata;

import java.util.Collections;
import java.util.Iterator;

/**
 * Adds local EJB references, which are always an empty iterator.
 */
public class ServerJ2EEMetaData extends J2EEMetaData {
    /** EJBLocalRefMetaData; none are read while the EJB container is a stand-in. */
    public Iterator getEJBLocalRefs() { return Collections.EMPTY_LIST.iterator(); }
}
