package jrun.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jrun.servlet.io.ClosedIOException;

/** The response of a forward target; close() sends what it left buffered. */
public class ForwardedResponseWrapper extends HttpServletResponseWrapper {
    public ForwardedResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public void close() throws IOException {
        try {
            flushBuffer();
        } catch (ClosedIOException ex) {
            // the target already ended the response (sendError, sendRedirect)
        }
    }
}
