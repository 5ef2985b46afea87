package jrun.servlet.jrpp;

import java.io.OutputStream;
import javax.servlet.ServletOutputStream;

public class JrppOutputStream extends ServletOutputStream {
    public JrppBufferedOutputStream out;
    public JrppOutputStream(ProxyEndpoint endpoint, OutputStream socketOut) { }
    public void flush() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setBufferSize(int size) { throw new UnsupportedOperationException("skeleton"); }
    public JrppOutputStream() {}
    public void write(int p0) throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
}
