package jrun.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The invokers of a request dispatcher, run in order. A dispatcher may be
 * used by several threads at once, so the chain keeps no per-call position.
 */
public class JRunInvokerChain {
    private final List invokers = new ArrayList();

    public void add(Invoker invoker) {
        invokers.add(invoker);
    }

    /** Prepares a call; there is no per-call state to reset. */
    public void init() {
    }

    public void invokeNext(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        for (int i = 0; i < invokers.size(); i++)
            ((Invoker) invokers.get(i)).invoke(request, response);
    }
}
