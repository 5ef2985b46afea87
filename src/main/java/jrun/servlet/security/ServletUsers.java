/*
 * Every method synchronizes on the instance, so the two-level map is read and changed under one
 * lock. An inner map is made on the first addUser for a session and dropped when removeUser
 * empties it, so hasUsers turns false once every login is gone. Applications are told apart by
 * WebApplication.getName.
 */
package jrun.servlet.security;

import java.util.HashMap;
import java.util.Map;

import jrun.servlet.WebApplication;

/**
 * The users logged in, server-wide: session id to (web application name to user).
 */
public class ServletUsers {
    private final Map users = new HashMap();

    public synchronized boolean hasUsers() {
        return !users.isEmpty();
    }

    public synchronized AuthenticatedUser getUser(String sessionId, WebApplication webapp) {
        Map byApp = (Map) users.get(sessionId);
        return byApp == null ? null : (AuthenticatedUser) byApp.get(webapp.getName());
    }

    public synchronized void addUser(AuthenticatedUser user, String sessionId, WebApplication webapp) {
        Map byApp = (Map) users.get(sessionId);
        if (byApp == null) {
            users.put(sessionId, byApp = new HashMap());
        }
        // A second login to the same application in the same session replaces the earlier user.
        byApp.put(webapp.getName(), user);
    }

    public synchronized void removeUser(String sessionId) {
        users.remove(sessionId);
    }

    public synchronized void removeUser(String sessionId, WebApplication webapp) {
        Map byApp = (Map) users.get(sessionId);
        if (byApp != null) {
            byApp.remove(webapp.getName());
            if (byApp.isEmpty()) {
                users.remove(sessionId);
            }
        }
    }
}
