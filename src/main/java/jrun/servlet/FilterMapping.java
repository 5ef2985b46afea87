package jrun.servlet;

public class FilterMapping {
    public FilterMapping(String map, int mapType, FilterObject filterObject) { }
    public boolean applyMapping(String path, String servletName) { throw new UnsupportedOperationException("skeleton"); }
    public FilterObject getFilter() { throw new UnsupportedOperationException("skeleton"); }
    public FilterMapping() {}
}
