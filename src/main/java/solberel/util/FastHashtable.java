package solberel.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable {
    public FastHashtable() { }
    public synchronized java.util.Enumeration elements() { throw new UnsupportedOperationException("skeleton"); }
    public synchronized Object get(Object key) { throw new UnsupportedOperationException("skeleton"); }
    public synchronized Object put(Object key, Object value) { throw new UnsupportedOperationException("skeleton"); }
}
