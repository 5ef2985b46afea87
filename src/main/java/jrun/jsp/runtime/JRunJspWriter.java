/*
 * Buffers page output in one char array whose use depends on response. With a response, writes
 * fill the array up to bufferSize. On overflow the writer either flushes to the lazily obtained
 * response writer or fails, and flushBuffer, flush and close drain it. Without a response, the
 * array grows without limit and the body-content readers return its contents. In both cases count
 * is the number of buffered chars.
 */
package jrun.jsp.runtime;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Both writers a page needs: the page's own out (a bounded buffer flushed to the response's
 * writer, which is taken only when needed so the page's content type applies), and the body
 * content of a BodyTag (response null: an unbounded buffer).
 */
public class JRunJspWriter extends BodyContent
{
    private static final String NL = System.getProperty("line.separator");
    private final ServletResponse response;
    private Writer writer;
    private char[] buf;
    private int count;
    private boolean flushed;

    JRunJspWriter(ServletResponse response, int bufferSize, boolean autoFlush)
    {
        super(null);
        this.response = response;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        // A negative size gets an empty array and, like zero, sends every non-empty write straight
        // to the response writer.
        buf = new char[Math.max(bufferSize, 0)];
    }

    JRunJspWriter(JspWriter enclosing)
    {
        super(enclosing);
        response = null;
        buf = new char[512];
    }

    private Writer writer() throws IOException
    {
        if (writer == null)
            writer = response.getWriter();
        return writer;
    }

    public void write(char[] c, int off, int len) throws IOException
    {
        if (response == null)
        {
            if (count + len > buf.length)
            {
                // Growth doubles the array or jumps to the exact need: 500 buffered plus 100 more
                // in a 512 array gives max(1024, 600) = 1024.
                char[] b = new char[Math.max(buf.length * 2, count + len)];
                System.arraycopy(buf, 0, b, 0, count);
                buf = b;
            }
        }
        else if (count + len > bufferSize)
        {
            // A bounded buffer without autoFlush overflows with an error instead of sending
            // partial output.
            if (bufferSize > 0 && !autoFlush)
                throw new IOException("JSP buffer overflow");
            flushBuffer();
            // Data larger than the whole buffer bypasses it: with bufferSize 8192, a 10000-char
            // write after the flush goes straight to the writer, while a 300-char one is buffered.
            if (len > bufferSize)
            {
                writer().write(c, off, len);
                return;
            }
        }
        System.arraycopy(c, off, buf, count, len);
        count += len;
    }

    /** Writes the buffer through to the response's writer without flushing that. */
    void flushBuffer() throws IOException
    {
        if (count > 0 && response != null)
        {
            // Once set, flushed makes clear refuse, because output has already reached the
            // response.
            flushed = true;
            writer().write(buf, 0, count);
            count = 0;
        }
    }

    public void flush() throws IOException
    {
        if (response == null)
            super.flush();
        flushBuffer();
        writer().flush();
    }

    public void close() throws IOException
    {
        if (response != null)
            flush();
    }

    public void clear() throws IOException
    {
        if (flushed)
            throw new IOException("JSP buffer already flushed");
        count = 0;
    }

    /**
     * Unlike clear, this discards the buffer even after a flush.
     */
    public void clearBuffer()
    {
        count = 0;
    }

    public int getRemaining()
    {
        // Body content reports the room left before int overflow, since its array grows.
        return response == null ? Integer.MAX_VALUE - count : bufferSize - count;
    }

    /**
     * These read only the chars still buffered; for the page writer, output flushed earlier is
     * gone.
     */
    public Reader getReader()
    {
        return new CharArrayReader(buf, 0, count);
    }

    public String getString()
    {
        return new String(buf, 0, count);
    }

    public void writeOut(Writer out) throws IOException
    {
        out.write(buf, 0, count);
    }

    /**
     * The line separator is the platform's, read once into NL.
     */
    public void newLine() throws IOException { write(NL); }
    public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    public void print(char c) throws IOException { write(String.valueOf(c)); }
    public void print(int i) throws IOException { write(String.valueOf(i)); }
    public void print(long l) throws IOException { write(String.valueOf(l)); }
    public void print(float f) throws IOException { write(String.valueOf(f)); }
    public void print(double d) throws IOException { write(String.valueOf(d)); }
    public void print(char[] s) throws IOException { write(s); }
    /**
     * String.valueOf prints a null String or Object as null.
     */
    public void print(String s) throws IOException { write(String.valueOf(s)); }
    public void print(Object o) throws IOException { write(String.valueOf(o)); }
    public void println() throws IOException { newLine(); }
    public void println(boolean b) throws IOException { print(b); newLine(); }
    public void println(char c) throws IOException { print(c); newLine(); }
    public void println(int i) throws IOException { print(i); newLine(); }
    public void println(long l) throws IOException { print(l); newLine(); }
    public void println(float f) throws IOException { print(f); newLine(); }
    public void println(double d) throws IOException { print(d); newLine(); }
    public void println(char[] s) throws IOException { print(s); newLine(); }
    public void println(String s) throws IOException { print(s); newLine(); }
    public void println(Object o) throws IOException { print(o); newLine(); }
}
