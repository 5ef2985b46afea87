package jrun.servlet.security;

import java.util.Comparator;

import jrun.servlet.FilterObject;

/**
 * Orders security filters by their names, which are unique (resource name and URL pattern).
 */
public class FilterObjectComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        return ((FilterObject) o1).getFilterName().compareTo(((FilterObject) o2).getFilterName());
    }
}
