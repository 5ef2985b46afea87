package jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {
    public RequestWrapper(HttpServletRequest request) { super(request); }
    public HttpServletRequest getHttpRequest() { throw new UnsupportedOperationException("skeleton"); }
    public ForwardRequest getRequestWrapper() { throw new UnsupportedOperationException("skeleton"); }
    public void setRequestWrapper(ForwardRequest wrapper) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getAuthType() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.Cookie[] getCookies() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getHeader(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getHeaders(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public int getIntHeader(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getMethod() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getPathInfo() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getPathTranslated() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getContextPath() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getQueryString() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRemoteUser() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isUserInRole(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.security.Principal getUserPrincipal() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRequestedSessionId() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRequestURI() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.StringBuffer getRequestURL() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServletPath() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.HttpSession getSession(boolean a0) { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.HttpSession getSession() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdValid() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromCookie() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromURL() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromUrl() { throw new UnsupportedOperationException("skeleton"); }
    public void setRequest(javax.servlet.ServletRequest a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.Object getAttribute(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getCharacterEncoding() { throw new UnsupportedOperationException("skeleton"); }
    public void setCharacterEncoding(java.lang.String a0) throws java.io.UnsupportedEncodingException { throw new UnsupportedOperationException("skeleton"); }
    public int getContentLength() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getContentType() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getParameter(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Map getParameterMap() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getParameterNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String[] getParameterValues(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getScheme() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServerName() { throw new UnsupportedOperationException("skeleton"); }
    public int getServerPort() { throw new UnsupportedOperationException("skeleton"); }
    public java.io.BufferedReader getReader() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setAttribute(java.lang.String a0, java.lang.Object a1) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Locale getLocale() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getLocales() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRealPath(java.lang.String a0) { throw new UnsupportedOperationException("skeleton"); }
}
