package solberel.util;

import java.util.Enumeration;

public class ObjectArrayEnumeration implements Enumeration {
    public ObjectArrayEnumeration() { }
    public ObjectArrayEnumeration(Object[] array) { }
    public boolean hasMoreElements() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.Object nextElement() { throw new UnsupportedOperationException("skeleton"); }
}
