package jrun.servlet;

import java.util.Enumeration;

public class AcceptCharset {
    public AcceptCharset(Enumeration headers) { }
    public String getFirstCharsetExclude(String exclude) { throw new UnsupportedOperationException("skeleton"); }
    public Enumeration getCharsets() { throw new UnsupportedOperationException("skeleton"); }
    public AcceptCharset() {}
}
