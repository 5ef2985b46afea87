package jrun.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class IncludeResponseWrapper extends HttpServletResponseWrapper {
    public IncludeResponseWrapper(HttpServletResponse response) { super(response); }
}
