package solberel.util;

public class Locale2Charset {
    public static String[] lookup(String langCode) { throw new UnsupportedOperationException("skeleton"); }
    public Locale2Charset() {}
}
