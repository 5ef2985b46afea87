package jrun.servlet.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a stored session, resolving its classes through the web application's loader.
 */
public class SessionObjectInputStream extends ObjectInputStream {
    private final ClassLoader loader;

    public SessionObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (loader != null) {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException ex) {
                // fall back to the default resolution
            }
        }
        return super.resolveClass(desc);
    }
}
