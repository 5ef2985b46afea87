package jrun.servlet.io;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import javax.servlet.ServletOutputStream;

/** The response writer: made once per connection, pointed at the response stream for each request. */
public class JRunPrintWriter extends PrintWriter {
    private OutputStream stream;
    private Charset charset;

    public JRunPrintWriter() {
        super(new CharArrayWriter(0));
    }

    public void setWriter(ServletOutputStream out, String encoding) throws IOException {
        String enc = encoding == null ? "ISO-8859-1" : encoding;
        try {
            charset = Charset.forName(enc);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(enc);
        }
        stream = out;
        clearError();
        clearBuffer();
    }

    /** Drops the characters not yet passed to the stream. */
    public void clearBuffer() {
        synchronized (lock) {
            out = new OutputStreamWriter(stream, charset);
        }
    }
}
