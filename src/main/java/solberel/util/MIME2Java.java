package solberel.util;

/** The Java name of a MIME charset name; unknown names come back as given. */
public class MIME2Java {
    private static final String[] NAMES = {
        "UTF-8", "UTF8", "US-ASCII", "ASCII", "SHIFT_JIS", "SJIS", "EUC-JP", "EUC_JP", "EUC-KR", "EUC_KR",
        "ISO-2022-JP", "ISO2022JP", "BIG5", "Big5", "GB2312", "EUC_CN", "KOI8-R", "KOI8_R", "TIS-620", "TIS620"};

    public static String convert(String mimeCharset) {
        if (mimeCharset == null) return null;
        String m = mimeCharset.trim().toUpperCase();
        for (int i = 0; i < NAMES.length; i += 2) {
            if (NAMES[i].equals(m)) return NAMES[i + 1];
        }
        if (m.startsWith("ISO-8859-")) return "ISO8859_" + m.substring(9);
        if (m.startsWith("WINDOWS-")) return "Cp" + m.substring(8);
        return mimeCharset;
    }
}
