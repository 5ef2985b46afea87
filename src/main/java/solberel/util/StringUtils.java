/*
 * Small string helpers for headers and paths, each a single pass or one library call.
 */
package solberel.util;

public class StringUtils {
    // Collapses each run of c into one c.
    public static String removeDuplicates(String s, char c) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            // A c is kept only when it starts a run, so removeDuplicates("a//b///c", '/') gives
            // "a/b/c".
            if (s.charAt(i) != c || i == 0 || s.charAt(i - 1) != c) out.append(s.charAt(i));
        }
        return out.toString();
    }

    // "text/html; charset=x" -> "text/html"; null stays null.
    public static String stripParamsFromHeader(String header) {
        if (header == null) return null;
        int semi = header.indexOf(';');
        // The result is trimmed even with no parameters, so " text/html " gives "text/html".
        return (semi < 0 ? header : header.substring(0, semi)).trim();
    }

    /**
     * Replaces every literal occurrence, with no pattern syntax.
     */
    public static String substitute(String s, String from, String to) { return s.replace(from, to); }
}
