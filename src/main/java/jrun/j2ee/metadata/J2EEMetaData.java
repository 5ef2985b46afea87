package jrun.j2ee.metadata;

import java.util.Collections;
import java.util.Iterator;

/**
 * Holds a module's J2EE references; getEJBRefs is always an empty iterator.
 */
public class J2EEMetaData {
    /** EJBRefMetaData; none are read while the EJB container is a stand-in. */
    public Iterator getEJBRefs() { return Collections.EMPTY_LIST.iterator(); }
}
