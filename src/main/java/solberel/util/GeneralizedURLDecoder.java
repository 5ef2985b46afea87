/*
 * Turns percent escapes back into text. Plain characters are copied as they are, and each run of
 * adjacent escapes is gathered as bytes and decoded in one go, so a character spread over several
 * escapes comes out whole.
 */
package solberel.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** Decodes %XX escapes of a URL path in a given encoding (UTF-8 if null); '+' stays. */
public class GeneralizedURLDecoder {
    public static String decode(String s, String encoding) {
        // Input with no '%', null included, comes back as the same object.
        if (s == null || s.indexOf('%') < 0) return s;
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < s.length();) {
                char c = s.charAt(i);
                if (c != '%') {
                    out.append(c);
                    i++;
                    continue;
                }
                bytes.reset();
                while (i < s.length() && s.charAt(i) == '%') {
                    // A truncated escape such as "a%4" rejects the whole input, and so does a
                    // non-hex digit.
                    if (i + 3 > s.length()) throw new IllegalArgumentException(s);
                    int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
                    if (hi < 0 || lo < 0) throw new IllegalArgumentException(s);
                    bytes.write(hi * 16 + lo);
                    i += 3;
                }
                // Example: "%C3%A9" gathers the bytes 0xC3 0xA9, which decode in UTF-8 to one "é".
                out.append(bytes.toString(encoding == null ? "UTF-8" : encoding));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return out.toString();
    }
}
