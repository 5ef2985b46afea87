package jrun.servlet.file;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class NoBodyResponse extends HttpServletResponseWrapper {
    public NoBodyResponse(HttpServletResponse response) { super(response); }
}
