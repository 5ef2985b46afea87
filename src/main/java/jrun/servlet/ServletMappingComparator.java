package jrun.servlet;

import java.util.Comparator;

/**
 * Orders mappings so that the extension search of the dispatcher meets the
 * more specific pattern first: longer prefix, then longer path; equal only
 * for equal paths.
 */
public class ServletMappingComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        ServletMapping m1 = (ServletMapping) o1;
        ServletMapping m2 = (ServletMapping) o2;
        // The reversed subtraction puts longer prefixes first; path lengths are far too small to
        // overflow.
        int d = m2.getPrefix().length() - m1.getPrefix().length();
        if (d == 0)
            d = m2.getPath().length() - m1.getPath().length();
        // Equal lengths fall back to path order, so two distinct mappings never compare as 0 and a
        // sorted set keeps both.
        return d != 0 ? d : m1.getPath().compareTo(m2.getPath());
    }
}
