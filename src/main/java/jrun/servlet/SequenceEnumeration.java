package jrun.servlet;

import java.util.Enumeration;

public class SequenceEnumeration implements Enumeration {
    public SequenceEnumeration(Enumeration first, Enumeration second) { }
    public SequenceEnumeration() {}
    public boolean hasMoreElements() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.Object nextElement() { throw new UnsupportedOperationException("skeleton"); }
}
