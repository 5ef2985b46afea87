package solberel.util;

public class NullClassLoader extends ClassLoader {
    public static ClassLoader getNullClassLoader() { throw new UnsupportedOperationException("skeleton"); }
    public NullClassLoader() {}
}
