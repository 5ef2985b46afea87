package jrun.servlet.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ReusableBufferedInputStream extends BufferedInputStream {
    public ReusableBufferedInputStream(InputStream in) { super(in); }
    public synchronized int read(byte[] b, int off, int len) throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void resetBuffer() { throw new UnsupportedOperationException("skeleton"); }
}
