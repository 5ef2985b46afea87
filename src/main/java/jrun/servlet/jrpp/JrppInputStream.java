package jrun.servlet.jrpp;

import java.io.IOException;
import javax.servlet.ServletInputStream;

/**
 * The request body, pulled from the web server: READ_BODY asks for up to a buffer's worth, the web server
 * answers INT n and n bytes (n = 0: no more). What is never asked for never crosses the wire.
 */
public class JrppInputStream extends ServletInputStream {
    private final ProxyEndpoint endpoint;
    private final byte[] buf = new byte[8192];
    private int remaining, pos, count;

    public JrppInputStream(ProxyEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /** Starts a request body of this length (-1: none). */
    public void setContentLength(int length) {
        // A negative length means no body, so the web server is never asked for anything.
        remaining = Math.max(length, 0);
        pos = count = 0;
    }

    /** Ends the body: the rest is not asked for. */
    public void readRemaining() throws IOException {
        // The unread rest is abandoned, not drained; the web server is never asked for it.
        remaining = pos = count = 0;
    }

    private boolean fill() throws IOException {
        if (pos < count) return true;
        if (remaining <= 0) return false;
        // Asks for no more than the buffer holds or the body has left.
        endpoint.cmdOut.writeInt(JRunProxyProtocol.READ_BODY, Math.min(remaining, buf.length));
        endpoint.cmdOut.flush();
        int n = endpoint.readInt();
        // More bytes than asked for would leave the command stream out of step, so this is an
        // error.
        if (n > buf.length || n > remaining) throw new IOException("JRPP: " + n + " body bytes sent, fewer asked for");
        // A reply of 0 or less ends the body, even if the length promised more.
        if (n <= 0) {
            remaining = 0;
            return false;
        }
        endpoint.readFully(buf, 0, n);
        remaining -= n;
        pos = 0;
        count = n;
        return true;
    }

    public int read() throws IOException {
        // Masked to 0..255 so that a byte 0xff is not taken for end of stream (-1).
        return fill() ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (!fill()) return -1;
        // Returns at most what is buffered; a caller wanting more must call again.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }
}
