/*
 * Reads the trace property once at class load and sets one flag per named category.
 */
package solberel.util;

/** Trace output, on by -Djrun.trace=servlet,clusterjrpp,websecurity (any of them). */
public class Trace {
    /**
     * Commas on both ends make each flag match only a whole item, so "servlet,x" becomes
     * ",servlet,x,".
     */
    private static final String on = "," + System.getProperty("jrun.trace", "") + ",";
    public static boolean servlet = on.indexOf(",servlet,") >= 0;
    public static boolean clusterjrpp = on.indexOf(",clusterjrpp,") >= 0;
    public static boolean websecurity = on.indexOf(",websecurity,") >= 0;

    public static void trace(String message) {
        System.out.println("trace [" + Thread.currentThread().getName() + "] " + message);
    }
}
