/*
 * Formats message texts by key, loading the message table on first use and keeping it from then
 * on. Every getString overload ignores its source argument and packs its arguments into an array
 * for format.
 */
package solberel.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/** Messages from solberel/util/messages.properties ({0}-style arguments); a missing key gives the key and its arguments. */
public class RB {
    /**
     * Null until the first messages() call, and assigned only inside that synchronized method.
     */
    private static Properties messages;

    public static String getString(Object source, String key) { return format(key, new Object[0]); }
    public static String getString(Object source, String key, Object arg1) { return format(key, new Object[] { arg1 }); }
    public static String getString(Object source, String key, Object arg1, Object arg2) { return format(key, new Object[] { arg1, arg2 }); }
    public static String getString(Object source, String key, Object arg1, Object arg2, Object arg3) { return format(key, new Object[] { arg1, arg2, arg3 }); }

    private static String format(String key, Object[] args) {
        String text = messages().getProperty(key);
        if (text != null) {
            try {
                // A malformed pattern throws IllegalArgumentException and falls through to the key
                // form below.
                return MessageFormat.format(text, args);
            } catch (IllegalArgumentException e) {
                // fall back to the key
            }
        }
        StringBuffer s = new StringBuffer(key);
        // Example: key "x.y" with arguments 1 and 2 gives "x.y: 1, 2", and with no arguments just
        // "x.y".
        for (int i = 0; i < args.length; i++) s.append(i == 0 ? ": " : ", ").append(args[i]);
        return s.toString();
    }

    private static synchronized Properties messages() {
        if (messages == null) {
            messages = new Properties();
            // The resource name is resolved relative to this class's package. A missing resource
            // leaves the table empty, and since the table is kept, every later lookup also yields
            // the key form.
            try (InputStream in = RB.class.getResourceAsStream("messages.properties")) {
                if (in != null) messages.load(in);
            } catch (Exception e) {
                // no messages: keys only
            }
        }
        return messages;
    }
}
