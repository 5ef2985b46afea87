package solberel.util;

public class GeneralizedURLEncoder {
    public static String encode(String s) { throw new UnsupportedOperationException("skeleton"); }
    public GeneralizedURLEncoder() {}
}
