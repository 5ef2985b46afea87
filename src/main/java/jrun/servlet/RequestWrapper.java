package jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The base of JRun's request wrappers: it keeps the one ForwardRequest made over it. */
public class RequestWrapper extends HttpServletRequestWrapper {
    private ForwardRequest forwardRequest;

    public RequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public HttpServletRequest getHttpRequest() {
        return (HttpServletRequest) getRequest();
    }

    public ForwardRequest getRequestWrapper() {
        return forwardRequest;
    }

    public void setRequestWrapper(ForwardRequest wrapper) {
        forwardRequest = wrapper;
    }
}
