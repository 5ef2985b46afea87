/*
 * Chains two enumerations: each call asks the first one before the second, so every element of the
 * first comes out before any element of the second.
 */
package jrun.servlet;

import java.util.Enumeration;

/** The elements of one enumeration, then those of another. */
public class SequenceEnumeration implements Enumeration {
    private final Enumeration first, second;

    public SequenceEnumeration(Enumeration first, Enumeration second) {
        this.first = first;
        this.second = second;
    }

    public boolean hasMoreElements() {
        return first.hasMoreElements() || second.hasMoreElements();
    }

    public Object nextElement() {
        return first.hasMoreElements() ? first.nextElement() : second.nextElement();
    }
}
