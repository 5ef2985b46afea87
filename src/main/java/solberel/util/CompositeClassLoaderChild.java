package solberel.util;

/** A loader under a CompositeClassLoader; the web application asks for one, but this server makes none. */
public interface CompositeClassLoaderChild {
    CompositeClassLoader getCompositeClassLoader();
}
