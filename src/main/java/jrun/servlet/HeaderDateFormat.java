package jrun.servlet;

public class HeaderDateFormat {
    public HeaderDateFormat(String pattern) { }
    public String formatDate(long millis) { throw new UnsupportedOperationException("skeleton"); }
    public HeaderDateFormat() {}
}
