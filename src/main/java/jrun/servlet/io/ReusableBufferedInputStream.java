package jrun.servlet.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** A BufferedInputStream kept for a whole connection; resetBuffer forgets the mark but keeps unread bytes. */
public class ReusableBufferedInputStream extends BufferedInputStream {
    public ReusableBufferedInputStream(InputStream in) {
        super(in);
    }

    public synchronized void resetBuffer() {
        markpos = -1;
        if (pos >= count) pos = count = 0;
    }
}
