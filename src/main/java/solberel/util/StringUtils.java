package solberel.util;

public class StringUtils {
    public static String removeDuplicates(String s, char c) { throw new UnsupportedOperationException("skeleton"); }
    public static String stripParamsFromHeader(String header) { throw new UnsupportedOperationException("skeleton"); }
    public static String substitute(String s, String from, String to) { throw new UnsupportedOperationException("skeleton"); }
    public StringUtils() {}
}
