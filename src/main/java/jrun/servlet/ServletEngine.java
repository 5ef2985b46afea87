package jrun.servlet;

import java.util.Collection;
import jrun.servlet.security.ServletUsers;
import jrun.servlet.session.ReplicationIdService;
import jrun.servlet.session.SessionReplicationService;

public class ServletEngine {
    public ServletUsers getServletUsers() { throw new UnsupportedOperationException("skeleton"); }
    public ReplicationIdService getReplicationIdService() { throw new UnsupportedOperationException("skeleton"); }
    public SessionReplicationService getSessionReplicationService() { throw new UnsupportedOperationException("skeleton"); }
    public void setWebAppMapping(WebAppMapping mapping) { throw new UnsupportedOperationException("skeleton"); }
    public String getMimeType(String name) { throw new UnsupportedOperationException("skeleton"); }
    public void dispatch(ServletConnection connection) { throw new UnsupportedOperationException("skeleton"); }
    public Collection getExpandedMappings() { throw new UnsupportedOperationException("skeleton"); }
    public ServletEngine() {}
}
