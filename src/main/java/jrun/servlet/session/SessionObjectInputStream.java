package jrun.servlet.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SessionObjectInputStream extends ObjectInputStream {
    public SessionObjectInputStream(InputStream in, ClassLoader loader) throws IOException { }
}
