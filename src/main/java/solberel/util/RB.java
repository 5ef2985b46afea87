package solberel.util;

public class RB {
    public static String getString(Object source, String key) { throw new UnsupportedOperationException("skeleton"); }
    public static String getString(Object source, String key, Object arg1) { throw new UnsupportedOperationException("skeleton"); }
    public static String getString(Object source, String key, Object arg1, Object arg2) { throw new UnsupportedOperationException("skeleton"); }
    public static String getString(Object source, String key, Object arg1, Object arg2, Object arg3) { throw new UnsupportedOperationException("skeleton"); }
    public RB() {}
}
