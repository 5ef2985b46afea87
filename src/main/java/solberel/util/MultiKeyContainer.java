package solberel.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class MultiKeyContainer {
    public MultiKeyContainer() { }
    public void addQueryString(String queryString, String encoding) { throw new UnsupportedOperationException("skeleton"); }
    public Object get(String key) { throw new UnsupportedOperationException("skeleton"); }
    public String[] getAll(String key) { throw new UnsupportedOperationException("skeleton"); }
    public void clear() { throw new UnsupportedOperationException("skeleton"); }
    public int size() { throw new UnsupportedOperationException("skeleton"); }
    public Enumeration keys() { throw new UnsupportedOperationException("skeleton"); }
    public boolean containsKey(String key) { throw new UnsupportedOperationException("skeleton"); }
    public void add(String key, String value) { throw new UnsupportedOperationException("skeleton"); }
    public void add(Hashtable table) { throw new UnsupportedOperationException("skeleton"); }
    public Object remove(String key) { throw new UnsupportedOperationException("skeleton"); }
}
