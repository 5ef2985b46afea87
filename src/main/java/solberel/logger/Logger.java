/*
 * Writes timestamped lines of the form "time level [name] message" to System.out, each followed by
 * a stack trace when one is given. Debug output depends on a system property, while info, warning
 * and error always print.
 */
package solberel.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * True only if the jrun.debug property equals "true", ignoring case. It is read once at class
     * load, so later changes have no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("jrun.debug");
    private final String name;

    public Logger(String name) { this.name = name; }
    public String getName() { return name; }
    public boolean isDebugEnabled() { return DEBUG; }
    public boolean isInfoEnabled() { return true; }
    public boolean isWarningEnabled() { return true; }
    public boolean isErrorEnabled() { return true; }
    public void logDebug(String message) { if (DEBUG) log("debug", message, null); }
    public void logDebug(String message, Throwable t) { if (DEBUG) log("debug", message, t); }
    public void logInfo(String message) { log("info", message, null); }
    public void logWarning(String message) { log("warning", message, null); }
    public void logWarning(String message, Throwable t) { log("warning", message, t); }
    public void logWarning(Throwable t) { log("warning", String.valueOf(t), t); }
    public void logError(String message) { log("error", message, null); }
    public void logError(String message, Throwable t) { log("error", message, t); }
    public void logError(Throwable t) { log("error", String.valueOf(t), t); }

    private void log(String level, String message, Throwable t) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
        // format shows month, day and time but no year.
        String time = new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date());
        // Locking System.out keeps each message and its stack trace together when several threads
        // log at once.
        synchronized (System.out) {
            System.out.println(time + " " + level + " [" + name + "] " + message);
            if (t != null) t.printStackTrace(System.out);
        }
    }
}
