package jrun.servlet.session;

import javax.servlet.http.HttpSession;

public class JRunSession implements HttpSession, java.io.Serializable {
    public JRunSession(SessionService service, String id, Object p3) { }
    public boolean isSessionValid() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isAttributeSet() { throw new UnsupportedOperationException("skeleton"); }
    public void clearAttributeSet() { throw new UnsupportedOperationException("skeleton"); }
    public void unbindAll() { throw new UnsupportedOperationException("skeleton"); }
    public void clear() { throw new UnsupportedOperationException("skeleton"); }
    public void updateLastAccessTime() { throw new UnsupportedOperationException("skeleton"); }
    public void setContext(SessionService service) { throw new UnsupportedOperationException("skeleton"); }
    public void setHolder(SessionHolder holder) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isTimedOut() { throw new UnsupportedOperationException("skeleton"); }
    public String getId() { throw new UnsupportedOperationException("skeleton"); }
    public void setMaxInactiveInterval(int interval) { throw new UnsupportedOperationException("skeleton"); }
    public int getMaxInactiveInterval() { throw new UnsupportedOperationException("skeleton"); }
    public Object getAttribute(String name) { throw new UnsupportedOperationException("skeleton"); }
    public void setAttribute(String name, Object value) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isNew() { throw new UnsupportedOperationException("skeleton"); }
    public JRunSession() {}
    public java.lang.Object getValue(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public void putValue(java.lang.String p0, java.lang.Object p1) { throw new UnsupportedOperationException("skeleton"); }
    public long getCreationTime() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.ServletContext getServletContext() { throw new UnsupportedOperationException("skeleton"); }
    public long getLastAccessedTime() { throw new UnsupportedOperationException("skeleton"); }
    public javax.servlet.http.HttpSessionContext getSessionContext() { throw new UnsupportedOperationException("skeleton"); }
    public java.util.Enumeration getAttributeNames() { throw new UnsupportedOperationException("skeleton"); }
    public java.lang.String[] getValueNames() { throw new UnsupportedOperationException("skeleton"); }
    public void removeAttribute(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public void removeValue(java.lang.String p0) { throw new UnsupportedOperationException("skeleton"); }
    public void invalidate() { throw new UnsupportedOperationException("skeleton"); }
}
