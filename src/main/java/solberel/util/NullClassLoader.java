package solberel.util;

/** A loader with no class path of its own, under the bootstrap loader. */
public class NullClassLoader extends ClassLoader {
    private static final ClassLoader INSTANCE = new NullClassLoader();

    private NullClassLoader() {
        super(null);
    }

    public static ClassLoader getNullClassLoader() {
        return INSTANCE;
    }
}
