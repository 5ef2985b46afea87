/*
 * Formats and parses HTTP header dates with one shared pattern, US English names and GMT.
 */
package jrun.servlet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A thread-safe date format for HTTP headers: GMT, English names. */
public class HeaderDateFormat {
    private final SimpleDateFormat format;

    public HeaderDateFormat(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * SimpleDateFormat keeps mutable state, so both methods lock this object to share one instance
     * across threads.
     */
    public synchronized String formatDate(long millis) {
        return format.format(new Date(millis));
    }

    public synchronized long parseDate(String s) throws ParseException {
        return format.parse(s).getTime();
    }
}
