package solberel.util;

/** The Java name of a MIME charset name: Java takes the MIME names themselves. */
public class MIME2Java {
    public static String convert(String mimeCharset) {
        return mimeCharset.trim();
    }
}
