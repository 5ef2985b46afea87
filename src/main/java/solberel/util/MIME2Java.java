package solberel.util;

public class MIME2Java {
    public static String convert(String mimeCharset) { throw new UnsupportedOperationException("skeleton"); }
    public MIME2Java() {}
}
