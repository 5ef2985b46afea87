package jrun.servlet;

import java.util.Enumeration;
import java.util.Locale;

public class AcceptLanguage {
    public AcceptLanguage(Enumeration headers) { }
    public boolean exists() { throw new UnsupportedOperationException("skeleton"); }
    public Locale getFirstLocale() { throw new UnsupportedOperationException("skeleton"); }
    public Enumeration getLocales() { throw new UnsupportedOperationException("skeleton"); }
    public AcceptLanguage() {}
}
