package solberel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered multi-map from names to values (request parameters, headers).
 * Each name keeps the spelling it was first added with.
 */
public class MultiKeyContainer {
    private final LinkedHashMap map = new LinkedHashMap();

    private static final class Values extends ArrayList {
        final String name;
        Values(String name) { this.name = name; }
    }

    /** The map key for a name; subclasses fold the case. */
    protected String key(String name) {
        return name;
    }

    private Values values(String name, boolean create) {
        Values v = (Values) map.get(key(name));
        if (v == null && create) {
            v = new Values(name);
            map.put(key(name), v);
        }
        return v;
    }

    /** Parses a query string a=b&c=d into this container, decoding in enc (ISO-8859-1 if null). */
    public void addQueryString(String queryString, String encoding) {
        if (queryString == null) return;
        String enc = encoding == null ? "ISO-8859-1" : encoding;
        int start = 0;
        while (start <= queryString.length()) {
            int end = queryString.indexOf('&', start);
            if (end < 0) end = queryString.length();
            String pair = queryString.substring(start, end);
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(decode(name, enc), decode(value, enc));
            }
            start = end + 1;
        }
    }

    private static String decode(String s, String enc) {
        try {
            return GeneralizedURLDecoder.decode(s.replace('+', ' '), enc);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The first value of the name, or null. */
    public Object get(String key) {
        Values v = values(key, false);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** All String values of the name, or null. */
    public String[] getAll(String key) {
        Values v = values(key, false);
        if (v == null) return null;
        ArrayList l = new ArrayList();
        for (Iterator i = v.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof String) l.add(o);
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /** Replaces the values of the name by this one. */
    public Object put(String key, Object value) {
        Values v = values(key, true);
        Object old = v.isEmpty() ? null : v.get(0);
        v.clear();
        v.add(value);
        return old;
    }

    public void add(String key, String value) {
        values(key, true).add(value);
    }

    /** Adds a table whose values are String or String[] (as HttpUtils parses them). */
    public void add(Hashtable table) {
        for (Iterator i = table.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            String[] vs = v instanceof String[] ? (String[]) v : new String[] {(String) v};
            for (int j = 0; j < vs.length; j++) add((String) e.getKey(), vs[j]);
        }
    }

    public Object remove(String key) {
        Values v = (Values) map.remove(key(key));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key(key));
    }

    public int size() {
        return map.size();
    }

    /** The names, as first spelled. */
    public Enumeration keys() {
        ArrayList names = new ArrayList();
        for (Iterator i = map.values().iterator(); i.hasNext();) names.add(((Values) i.next()).name);
        return Collections.enumeration(names);
    }

    public void clear() {
        map.clear();
    }
}
