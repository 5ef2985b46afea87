package jrun.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/** The locales of Accept-Language headers ("ll[-CC][;q=x]", comma separated), best first. */
public class AcceptLanguage {
    private final Vector locales = new Vector();

    public AcceptLanguage(Enumeration headers) {
        Vector q = new Vector();
        while (headers != null && headers.hasMoreElements()) {
            String[] items = ((String) headers.nextElement()).split(",");
            for (int i = 0; i < items.length; i++) {
                String[] parts = items[i].split(";");
                String tag = parts[0].trim();
                float weight = qValue(parts);
                if (tag.length() == 0 || tag.equals("*") || weight <= 0) continue;
                int dash = tag.indexOf('-');
                Locale l = dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1));
                int at = 0;
                while (at < q.size() && ((Float) q.get(at)).floatValue() >= weight) at++;
                q.add(at, new Float(weight));
                locales.add(at, l);
            }
        }
    }

    /** The q= value of a header item split on ';' (1 if absent, 0 if bad). */
    static float qValue(String[] parts) {
        for (int j = 1; j < parts.length; j++) {
            String p = parts[j].trim();
            if (p.startsWith("q=")) {
                try {
                    return Float.parseFloat(p.substring(2));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 1;
    }

    public boolean exists() {
        return !locales.isEmpty();
    }

    public Locale getFirstLocale() {
        return (Locale) locales.firstElement();
    }

    public Enumeration getLocales() {
        return Collections.enumeration(locales);
    }
}
