package jrun.servlet.jrpp;

import java.io.IOException;
import java.io.OutputStream;
import javax.servlet.ServletOutputStream;

/**
 * The response body: buffered in {@link #out}; when the buffer fills, or on flush or close, the response is
 * committed and the bytes go out as BODY_DATA frames on the endpoint's command stream (which keeps them in
 * order with the other commands). Closed at the end of each request, reopened by setBufferSize.
 */
public class JrppOutputStream extends ServletOutputStream {
    JrppBufferedOutputStream out;
    private final ProxyEndpoint endpoint;
    private boolean closed;

    public JrppOutputStream(final ProxyEndpoint endpoint, OutputStream socketOut) {
        this.endpoint = endpoint;
        out = new JrppBufferedOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                if (len <= 0) return;
                endpoint.commit();
                endpoint.cmdOut.writeInt(JRunProxyProtocol.BODY_DATA, len);
                endpoint.cmdOut.write(b, off, len);
            }

            public void flush() throws IOException {
                endpoint.cmdOut.flush();
            }
        }, 3000);
    }

    public void write(int b) throws IOException {
        if (!closed) out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!closed) out.write(b, off, len);
    }

    public void flush() throws IOException {
        if (closed) return;
        endpoint.commit();
        out.flush();
    }

    public void close() throws IOException {
        if (closed) return;
        flush();
        closed = true;
    }

    public void setBufferSize(int size) {
        out.setBufferSize(size);
        closed = false;
    }
}
