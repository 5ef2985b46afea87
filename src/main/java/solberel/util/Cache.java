package solberel.util;

public abstract class Cache {
    public Cache(int size) { }
    protected Object fetch(Object key) { throw new UnsupportedOperationException("skeleton"); }
    public Object get(Object key) { throw new UnsupportedOperationException("skeleton"); }
    public void clear() { throw new UnsupportedOperationException("skeleton"); }
    public Cache() {}
}
