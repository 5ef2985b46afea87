/*
 * One step of a dispatch: it acts on the request and response, and a thrown exception stops the
 * chain.
 */
package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A step of a dispatcher's JRunInvokerChain. */
public interface Invoker {
    void invoke(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException;
}
