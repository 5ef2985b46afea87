package jrun.servlet.jrpp;

import javax.servlet.ServletInputStream;

public class JrppInputStream extends ServletInputStream {
    public JrppInputStream(ProxyEndpoint endpoint) { }
    public void readRemaining() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setContentLength(int length) { throw new UnsupportedOperationException("skeleton"); }
    public JrppInputStream() {}
    public int read() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
}
