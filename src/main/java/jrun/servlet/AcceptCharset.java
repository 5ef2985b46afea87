package jrun.servlet;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/** The charsets of Accept-Charset headers that Java supports, best first. */
public class AcceptCharset {
    private final Vector charsets = new Vector();

    public AcceptCharset(Enumeration headers) {
        Vector q = new Vector();
        while (headers != null && headers.hasMoreElements()) {
            String[] items = ((String) headers.nextElement()).split(",");
            for (int i = 0; i < items.length; i++) {
                String[] parts = items[i].split(";");
                String name = parts[0].trim();
                float weight = AcceptLanguage.qValue(parts);
                if (weight <= 0 || !supported(name)) continue;
                int at = 0;
                while (at < q.size() && ((Float) q.get(at)).floatValue() >= weight) at++;
                q.add(at, new Float(weight));
                charsets.add(at, name);
            }
        }
    }

    private static boolean supported(String name) {
        try {
            return Charset.isSupported(name);
        } catch (IllegalArgumentException e) {
            return false;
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
