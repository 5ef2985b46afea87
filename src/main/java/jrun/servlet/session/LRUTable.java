package jrun.servlet.session;

import java.util.Arrays;

/**
 * Slots, each holding a session id and the time of its last use. It grows past its initial
 * size, so that every resident session can be swapped out, however small max-resident is.
 */
public class LRUTable {
    private String[] keys;
    private long[] used;
    private long clock;
    private int count;

    public LRUTable(int size) {
        keys = new String[size];
        used = new long[size];
    }

    public synchronized int size() {
        return count;
    }

    public synchronized int add(String key) {
        int i = 0;
        while (i < keys.length && keys[i] != null) {
            i++;
        }
        if (i == keys.length) {
            keys = Arrays.copyOf(keys, keys.length * 2 + 1);
            used = Arrays.copyOf(used, keys.length);
        }
        keys[i] = key;
        used[i] = ++clock;
        count++;
        return i;
    }

    public synchronized void touch(int id) {
        if (id >= 0 && keys[id] != null) {
            used[id] = ++clock;
        }
    }

    public synchronized int getLRU() {
        int lru = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && (lru < 0 || used[i] < used[lru])) {
                lru = i;
            }
        }
        return lru;
    }

    public synchronized Object getKey(int id) {
        return id < 0 ? null : keys[id];
    }

    public synchronized void remove(int id) {
        if (id >= 0 && keys[id] != null) {
            keys[id] = null;
            count--;
        }
    }

    public synchronized void removeAll() {
        Arrays.fill(keys, null);
        count = 0;
    }
}
