/*
 * Maps a language tag to candidate charsets using a table built once when the class loads. A
 * lookup lowercases the tag and tries it whole, then tries the part before its first dash.
 */
package solberel.util;

import java.util.HashMap;

/** The charsets of a language ("ll" or "ll-cc"), best first; "ll-cc" falls back to "ll". */
public class Locale2Charset {
    private static final HashMap table = new HashMap();

    static {
        // Each row pairs space-separated charsets, best first, with the space-separated language
        // codes that share them.
        String[][] t = {
            {"ISO-8859-1", "en da de es fi fr is it nl no pt sv ca eu ga gl"},
            {"ISO-8859-2", "cs hr hu pl ro sk sl sq"},
            {"ISO-8859-5", "be bg mk sr uk"},
            {"KOI8-R", "ru"}, {"ISO-8859-6", "ar"}, {"ISO-8859-7", "el"}, {"ISO-8859-8", "he iw"},
            {"ISO-8859-9", "tr"}, {"ISO-8859-13", "lt lv"}, {"ISO-8859-15", "et"}, {"TIS-620", "th"},
            {"Shift_JIS EUC-JP ISO-2022-JP", "ja"}, {"EUC-KR", "ko"}, {"GB2312", "zh"}, {"Big5", "zh-tw zh-hk"}};
        for (int i = 0; i < t.length; i++) {
            String[] langs = t[i][1].split(" ");
            // Each language gets its own freshly split array. A code listed in two rows would keep
            // the later row.
            for (int j = 0; j < langs.length; j++) table.put(langs[j], t[i][0].split(" "));
        }
    }

    public static String[] lookup(String langCode) {
        String code = langCode.toLowerCase();
        String[] cs = (String[]) table.get(code);
        int dash = code.indexOf('-');
        // Example: "zh-TW" lowercases to "zh-tw" and matches Big5 directly, while "fr-CA" misses
        // and falls back to "fr". A leading dash gets no fallback, and an unknown code gives null.
        return cs == null && dash > 0 ? (String[]) table.get(code.substring(0, dash)) : cs;
    }
}
