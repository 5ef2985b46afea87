package jrun.servlet;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ForwardedResponseWrapper extends HttpServletResponseWrapper {
    public ForwardedResponseWrapper(HttpServletResponse response) { super(response); }
    public void close() throws IOException { throw new UnsupportedOperationException("skeleton"); }
}
