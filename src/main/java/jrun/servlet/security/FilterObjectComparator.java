package jrun.servlet.security;

import java.util.Comparator;

public class FilterObjectComparator implements Comparator {
    public FilterObjectComparator() { }
    public int compare(java.lang.Object p0, java.lang.Object p1) { throw new UnsupportedOperationException("skeleton"); }
}
