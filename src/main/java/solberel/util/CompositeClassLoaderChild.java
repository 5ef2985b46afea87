package solberel.util;

public class CompositeClassLoaderChild extends JRunURLClassLoader {
    public CompositeClassLoader getCompositeClassLoader() { throw new UnsupportedOperationException("skeleton"); }
    public CompositeClassLoaderChild() {}
}
