package jrun.servlet.jrpp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JrppBufferedOutputStream extends BufferedOutputStream {
    public JrppBufferedOutputStream(OutputStream out, int size) { super(out, size); }
    public void writeInt(int value) throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void writeInt(int command, int value) throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void writeString(String s) throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public synchronized void flush() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public int getBufferSize() { throw new UnsupportedOperationException("skeleton"); }
    public void resetBuffer() { throw new UnsupportedOperationException("skeleton"); }
}
