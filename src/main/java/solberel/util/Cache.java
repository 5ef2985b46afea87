package solberel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A least-recently-used cache of at most size entries; a miss asks fetch (a null answer is not kept). */
public abstract class Cache {
    private final LinkedHashMap map;

    public Cache(final int size) {
        map = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > size;
            }
        };
    }

    protected abstract Object fetch(Object key);

    public Object get(Object key) {
        synchronized (map) {
            Object value = map.get(key);
            if (value != null) return value;
        }
        Object value = fetch(key);
        if (value != null) {
            synchronized (map) {
                map.put(key, value);
            }
        }
        return value;
    }

    public void clear() {
        synchronized (map) {
            map.clear();
        }
    }
}
