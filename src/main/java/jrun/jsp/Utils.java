package jrun.jsp;

public class Utils {
    public static String getPageClassName(String pagePathInfo) { throw new UnsupportedOperationException("skeleton"); }
    public static String expandURI(String currentPath, String uri) { throw new UnsupportedOperationException("skeleton"); }
    public static String canonicalizeURI(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public Utils() {}
}
