package solberel.util;

public class NoCaseContainer {
    public NoCaseContainer() { }
    public Object put(String key, Object value) { throw new UnsupportedOperationException("skeleton"); }
    public Object get(String key) { throw new UnsupportedOperationException("skeleton"); }
    public String[] getAll(String key) { throw new UnsupportedOperationException("skeleton"); }
    public void clear() { throw new UnsupportedOperationException("skeleton"); }
}
