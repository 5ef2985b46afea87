/*
 * Wraps a response so that status and header calls reach the wrapped response. getOutputStream and
 * getWriter both return objects that drop every byte, because the writer is built on the same
 * discarding stream, so the body never reaches the client.
 */
package jrun.servlet.file;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** The response of a HEAD request: headers go through, the body is dropped. */
public class NoBodyResponse extends HttpServletResponseWrapper
{
    private final ServletOutputStream out = new ServletOutputStream()
    {
        public void write(int b) { }
        public void write(byte[] b, int off, int len) { }
    };
    private final PrintWriter writer = new PrintWriter(out);

    public NoBodyResponse(HttpServletResponse response)
    {
        super(response);
    }

    public ServletOutputStream getOutputStream()
    {
        return out;
    }

    public PrintWriter getWriter()
    {
        return writer;
    }
}
