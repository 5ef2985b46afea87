package solberel.pool;

import java.util.Properties;

/**
 * Settings of an ObjectPool, kept by name: the service that builds a pool
 * sets them from its jrun.xml attributes.
 */
public class PoolMetaData {
    private final Properties settings = new Properties();

    public void set(String name, Object value) {
        if (value == null) settings.remove(name);
        else settings.setProperty(name, value.toString());
    }

    public String get(String name, String def) {
        return settings.getProperty(name, def);
    }

    protected int getInt(String name, int def) {
        String v = get(name, null);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    protected boolean getBoolean(String name, boolean def) {
        String v = get(name, null);
        return v == null ? def : Boolean.valueOf(v.trim()).booleanValue();
    }

    public String getName() { return get("name", null); }

    public int getMinimumSize() { return getInt("minimumSize", 0); }

    public int getMaximumSize() { return getInt("maximumSize", Integer.MAX_VALUE); }

    /** true: create objects past the maximum instead of making callers wait */
    public boolean isMaximumSoft() { return getBoolean("maximumSoft", false); }

    /** seconds an object may stay idle before the sweeper expires it; 0 = never */
    public int getTimeout() { return getInt("timeout", 1200); }

    /** seconds between two sweeps */
    public int getInterval() { return getInt("interval", 60); }
}
