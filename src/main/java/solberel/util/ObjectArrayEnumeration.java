/*
 * Walks an array from index 0 to its end, giving one element per nextElement call. The no-argument
 * form has nothing to give.
 */
package solberel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ObjectArrayEnumeration implements Enumeration {
    private final Object[] array;
    private int next;

    public ObjectArrayEnumeration() { this(new Object[0]); }
    public ObjectArrayEnumeration(Object[] array) { this.array = array; }
    public boolean hasMoreElements() { return next < array.length; }

    public Object nextElement() {
        // Past the end it throws NoSuchElementException, as the Enumeration contract requires.
        if (next >= array.length) throw new NoSuchElementException();
        return array[next++];
    }
}
