package jrun.servlet.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import javax.servlet.ServletOutputStream;

public class JRunPrintWriter extends PrintWriter {
    public JRunPrintWriter() { super((Writer) null); }
    public void setWriter(ServletOutputStream out, String encoding) throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void flush() { throw new UnsupportedOperationException("skeleton"); }
    public void clearBuffer() { throw new UnsupportedOperationException("skeleton"); }
}
