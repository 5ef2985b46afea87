package jrun.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/** The locales of Accept-Language headers ("ll[-CC][;q=x]", comma separated), best first. */
public class AcceptLanguage {
    private final Vector locales = new Vector();

    public AcceptLanguage(Enumeration headers) {
        for (Iterator i = byQuality(headers).iterator(); i.hasNext();) {
            String tag = (String) i.next();
            if (tag.length() == 0 || tag.equals("*")) continue;
            int dash = tag.indexOf('-');
            locales.add(dash < 0 ? new Locale(tag) : new Locale(tag.substring(0, dash), tag.substring(dash + 1)));
        }
    }

    /** The values of comma-separated "value[;q=x]" header items with q > 0 (1 if absent, 0 if bad), best first. */
    static Vector byQuality(Enumeration headers) {
        Vector values = new Vector(), q = new Vector();
        while (headers != null && headers.hasMoreElements()) {
            String[] items = ((String) headers.nextElement()).split(",");
            for (int i = 0; i < items.length; i++) {
                String[] parts = items[i].split(";");
                float weight = 1;
                for (int j = 1; j < parts.length; j++) {
                    String p = parts[j].trim();
                    if (p.startsWith("q=")) {
                        try {
                            weight = Float.parseFloat(p.substring(2));
                        } catch (NumberFormatException e) {
                            weight = 0;
                        }
                        break;
                    }
                }
                if (weight <= 0) continue;
                int at = 0;
                while (at < q.size() && ((Float) q.get(at)).floatValue() >= weight) at++;
                q.add(at, new Float(weight));
                values.add(at, parts[0].trim());
            }
        }
        return values;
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
