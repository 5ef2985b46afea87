package jrun.servlet.security;

import jrun.servlet.WebApplication;

public class ServletUsers {
    public boolean hasUsers() { throw new UnsupportedOperationException("skeleton"); }
    public AuthenticatedUser getUser(String sessionId, WebApplication webapp) { throw new UnsupportedOperationException("skeleton"); }
    public void addUser(AuthenticatedUser user, String sessionId, WebApplication webapp) { throw new UnsupportedOperationException("skeleton"); }
    public void removeUser(String sessionId) { throw new UnsupportedOperationException("skeleton"); }
    public void removeUser(String sessionId, WebApplication webapp) { throw new UnsupportedOperationException("skeleton"); }
    public ServletUsers() {}
}
