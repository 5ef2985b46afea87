package jrun.servlet;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunInvokerChain {
    public JRunInvokerChain() { }
    public void add(Invoker invoker) { throw new UnsupportedOperationException("skeleton"); }
    public void init() { throw new UnsupportedOperationException("skeleton"); }
    public void invokeNext(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException { throw new UnsupportedOperationException("skeleton"); }
}
