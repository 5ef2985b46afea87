package solberel.util;

public class Trace {
    public static boolean servlet;
    public static boolean clusterjrpp;
    public static boolean websecurity;
    public static void trace(String message) { throw new UnsupportedOperationException("skeleton"); }
    public Trace() {}
}
