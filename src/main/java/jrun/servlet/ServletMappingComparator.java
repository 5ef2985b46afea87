package jrun.servlet;

import java.util.Comparator;

public class ServletMappingComparator implements Comparator {
    public ServletMappingComparator() { }
    public int compare(java.lang.Object p0, java.lang.Object p1) { throw new UnsupportedOperationException("skeleton"); }
}
