package jrun.servlet;

/** A filter-mapping: by url-pattern (type 0) or by servlet name (type 1). */
public class FilterMapping {
    private final String map;
    private final int mapType;
    private final FilterObject filter;

    public FilterMapping(String map, int mapType, FilterObject filter) {
        this.map = map;
        this.mapType = mapType;
        this.filter = filter;
    }

    public boolean applyMapping(String path, String servletName) {
        if (mapType == 1)
            return map.equals(servletName);
        if (map.equals("/*") || map.equals("/"))
            return true;
        if (map.startsWith("*."))
            return path.endsWith(map.substring(1));
        if (map.endsWith("/*")) {
            String prefix = map.substring(0, map.length() - 2);
            return path.equals(prefix) || path.startsWith(prefix + "/");
        }
        return path.equals(map);
    }

    public FilterObject getFilter() {
        return filter;
    }
}
