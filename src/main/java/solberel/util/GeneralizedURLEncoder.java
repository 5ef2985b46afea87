/*
 * Converts text to the form-encoded style, where spaces become '+'.
 */
package solberel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** URL-encodes text in UTF-8 (null stays null). */
public class GeneralizedURLEncoder {
    public static String encode(String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the charset is refused, the input is returned unencoded.
            return s;
        }
    }
}
