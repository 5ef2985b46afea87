package jrun.servlet.jrpp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** A buffered stream that writes JRPP INTs and STRs. */
public class JrppBufferedOutputStream extends BufferedOutputStream {
    public JrppBufferedOutputStream(OutputStream out, int size) {
        super(out, size);
    }

    public void writeInt(int value) throws IOException {
        write(value >>> 24);
        write(value >>> 16);
        write(value >>> 8);
        write(value);
    }

    public void writeInt(int command, int value) throws IOException {
        writeInt(command);
        writeInt(value);
    }

    /** INT length and one byte per char; null and "" are both INT 0. */
    public void writeString(String s) throws IOException {
        if (s == null || s.length() == 0) {
            writeInt(0);
            return;
        }
        byte[] b = s.getBytes("ISO-8859-1");
        writeInt(b.length);
        write(b, 0, b.length);
    }

    public int getBufferSize() {
        return buf.length;
    }

    /** Drops the bytes not yet written. */
    public void resetBuffer() {
        count = 0;
    }

    /** Grows the buffer to at least size bytes, keeping what it holds. */
    void setBufferSize(int size) {
        if (size > buf.length) buf = Arrays.copyOf(buf, size);
    }
}
