package jrun.servlet.session;

public class LRUTable {
    public LRUTable(int size) { }
    public int size() { throw new UnsupportedOperationException("skeleton"); }
    public int getLRU() { throw new UnsupportedOperationException("skeleton"); }
    public Object getKey(int id) { throw new UnsupportedOperationException("skeleton"); }
    public void remove(int id) { throw new UnsupportedOperationException("skeleton"); }
    public void removeAll() { throw new UnsupportedOperationException("skeleton"); }
    public void touch(int id) { throw new UnsupportedOperationException("skeleton"); }
    public int add(String key) { throw new UnsupportedOperationException("skeleton"); }
    public LRUTable() {}
}
