package jrun.servlet;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/** The charsets of Accept-Charset headers that Java supports, best first. */
public class AcceptCharset {
    private final Vector charsets = new Vector();

    public AcceptCharset(Enumeration headers) {
        for (Iterator i = AcceptLanguage.byQuality(headers).iterator(); i.hasNext();) {
            String name = (String) i.next();
            try {
                if (Charset.isSupported(name)) charsets.add(name);
            } catch (IllegalArgumentException e) {
                // not a charset name
            }
        }
    }

    /** The best acceptable charset, or dflt when the headers name none. */
    public String getFirstCharsetExclude(String dflt) {
        return charsets.isEmpty() ? dflt : (String) charsets.firstElement();
    }

    public Enumeration getCharsets() {
        return Collections.enumeration(charsets);
    }
}
