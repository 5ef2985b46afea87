package jrun.servlet.session;

import java.io.*;
import java.net.*;
import java.util.*;
import java.lang.reflect.*;
import java.security.*;
import java.rmi.*;
import java.sql.*;
import javax.sql.*;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.servlet.jsp.*;
import javax.servlet.jsp.tagext.*;
import javax.management.*;
import javax.naming.*;
import org.xml.sax.*;
import javax.transaction.xa.*;
import jrun.appclient.*;
import jrun.connector.*;
import jrun.deployment.*;
import jrun.ea.*;
import jrun.ea.metadata.*;
import jrun.ejb.*;
import jrun.j2ee.*;
import jrun.j2ee.metadata.*;
import jrun.jsp.*;
import jrun.jsp.compiler.*;
import jrun.jsp.runtime.*;
import jrun.naming.*;
import jrun.security.*;
import jrun.servlet.*;
import jrun.servlet.file.*;
import jrun.servlet.http.*;
import jrun.servlet.io.*;
import jrun.servlet.jrpp.*;
import jrun.servlet.metadata.*;
import jrun.servlet.metadata.jrunweb.*;
import jrun.servlet.network.*;
import jrun.servlet.security.*;
import jrun.sql.*;
import jrun.sql.pool.*;
import solberel.cluster.*;
import solberel.compiler.*;
import solberel.kernel.*;
import solberel.kernel.metadata.*;
import solberel.license.*;
import solberel.logger.*;
import solberel.metrics.*;
import solberel.pool.*;
import solberel.resource.*;
import solberel.scheduler.*;
import solberel.service.*;
import solberel.util.*;
import solberel.xml.*;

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
