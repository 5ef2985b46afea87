package jrun.servlet;

import java.io.IOException;
import java.util.Enumeration;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import solberel.metrics.Metrics;
import solberel.util.MultiKeyContainer;

public abstract class ServletConnection implements HttpServletRequest, HttpServletResponse {
    protected MultiKeyContainer headersIn;
    protected MultiKeyContainer headersOut;
    protected boolean committed;
    protected Metrics metrics;
    protected int bytesIn;
    public ServletConnection(Metrics metrics, int inputMetricIndex, int outputMetricIndex) { }
    public static ServletConnection getCurrent() { throw new UnsupportedOperationException("skeleton"); }
    public static String reason(int status, String defaultReason) { throw new UnsupportedOperationException("skeleton"); }
    protected void readRequest() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    protected void commitHeaders() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setInputStream(ServletInputStream in) { throw new UnsupportedOperationException("skeleton"); }
    public ServletInputStream getIn() { throw new UnsupportedOperationException("skeleton"); }
    public Object getRequestWrapper() { throw new UnsupportedOperationException("skeleton"); }
    public void setRequestWrapper(Object wrapper) { throw new UnsupportedOperationException("skeleton"); }
    public jrun.servlet.JRunResponse getResponseWrapper() { throw new UnsupportedOperationException("skeleton"); }
    public void setResponseWrapper(jrun.servlet.JRunResponse wrapper) { throw new UnsupportedOperationException("skeleton"); }
    public String getRealPath(String path) { throw new UnsupportedOperationException("skeleton"); }
    public Object getAttribute(String name) { throw new UnsupportedOperationException("skeleton"); }
    public int getContentLength() { throw new UnsupportedOperationException("skeleton"); }
    public String getProtocol() { throw new UnsupportedOperationException("skeleton"); }
    public String getScheme() { throw new UnsupportedOperationException("skeleton"); }
    public String getServerName() { throw new UnsupportedOperationException("skeleton"); }
    public int getServerPort() { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteAddr() { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteHost() { throw new UnsupportedOperationException("skeleton"); }
    public void setAttribute(String name, Object o) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isSecure() { throw new UnsupportedOperationException("skeleton"); }
    public String getAuthType() { throw new UnsupportedOperationException("skeleton"); }
    public String getHeader(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Enumeration getHeaders(String name) { throw new UnsupportedOperationException("skeleton"); }
    public Enumeration getHeaderNames() { throw new UnsupportedOperationException("skeleton"); }
    public String getMethod() { throw new UnsupportedOperationException("skeleton"); }
    public String getQueryString() { throw new UnsupportedOperationException("skeleton"); }
    public String getRemoteUser() { throw new UnsupportedOperationException("skeleton"); }
    public String getRequestURI() { throw new UnsupportedOperationException("skeleton"); }
    public ServletOutputStream getOutputStream() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setBufferSize(int size) { throw new UnsupportedOperationException("skeleton"); }
    public int getBufferSize() { throw new UnsupportedOperationException("skeleton"); }
    public void flushBuffer() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    public void resetBuffer() { throw new UnsupportedOperationException("skeleton"); }
    public ServletConnection() {}
    public javax.servlet.http.Cookie[] getCookies() { throw new UnsupportedOperationException("skeleton"); }
    public long getDateHeader(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public int getIntHeader(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getPathInfo() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getPathTranslated() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getContextPath() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isUserInRole(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.security.Principal getUserPrincipal() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getRequestedSessionId() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.StringBuffer getRequestURL() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getServletPath() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.HttpSession getSession() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.HttpSession getSession(boolean p0) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdValid() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromCookie() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromURL() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRequestedSessionIdFromUrl() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Locale getLocale() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getAttributeNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getCharacterEncoding() { throw new UnsupportedOperationException("skeleton"); }
    public void setCharacterEncoding(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getContentType() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getParameter(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getParameterNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String[] getParameterValues(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Map getParameterMap() { throw new UnsupportedOperationException("skeleton"); }
    public java.io.BufferedReader getReader() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void removeAttribute(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getLocales() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public int getRemotePort() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getLocalName() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String getLocalAddr() { throw new UnsupportedOperationException("skeleton"); }
    public int getLocalPort() { throw new UnsupportedOperationException("skeleton"); }
    public void addCookie(javax.servlet.http.Cookie p0) { throw new UnsupportedOperationException("skeleton"); }
    public boolean containsHeader(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String encodeURL(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String encodeRedirectURL(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String encodeUrl(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String encodeRedirectUrl(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public void sendError(int p0) throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void sendError(int p0, java.lang.String p1) throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void sendRedirect(java.lang.String p0) throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setDateHeader(java.lang.String p0, long p1) { throw new UnsupportedOperationException("skeleton"); }
    public void addDateHeader(java.lang.String p0, long p1) { throw new UnsupportedOperationException("skeleton"); }
    public void setHeader(java.lang.String p0, java.lang.String p1) { throw new UnsupportedOperationException("skeleton"); }
    public void addHeader(java.lang.String p0, java.lang.String p1) { throw new UnsupportedOperationException("skeleton"); }
    public void setIntHeader(java.lang.String p0, int p1) { throw new UnsupportedOperationException("skeleton"); }
    public void addIntHeader(java.lang.String p0, int p1) { throw new UnsupportedOperationException("skeleton"); }
    public void setStatus(int p0) { throw new UnsupportedOperationException("skeleton"); }
    public void setStatus(int p0, java.lang.String p1) { throw new UnsupportedOperationException("skeleton"); }
    public void reset() { throw new UnsupportedOperationException("skeleton"); }
    public void setLocale(java.util.Locale p0) { throw new UnsupportedOperationException("skeleton"); }
    public java.io.PrintWriter getWriter() throws java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
    public void setContentLength(int p0) { throw new UnsupportedOperationException("skeleton"); }
    public void setContentType(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isCommitted() { throw new UnsupportedOperationException("skeleton"); }
}
