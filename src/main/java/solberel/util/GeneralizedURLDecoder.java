package solberel.util;

public class GeneralizedURLDecoder {
    public static String decode(String s, String encoding) { throw new UnsupportedOperationException("skeleton"); }
    public GeneralizedURLDecoder() {}
}
