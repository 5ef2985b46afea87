/*
 * Holds one HTTP session's attributes and timestamps, passing lifecycle work to its SessionService
 * context and expiry timing to its SessionHolder. Binding-listener and attribute-listener events
 * are sent only while a holder is set; without one, attributes change silently. Every attribute
 * change raises attributeSet, which stays true until clearAttributeSet. The context and holder are
 * transient, so a deserialized session needs setContext before any call that reaches the service.
 */
package jrun.servlet.session;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * The HTTP session. A session without a holder (the saved session list, or one just read
 * from storage) sends no events and has no expiry timer.
 */
public class JRunSession implements HttpSession, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final long creationTime;
    private long lastAccessedTime;
    private int maxInactiveInterval;
    private boolean isNew = true;
    private boolean valid = true;
    private boolean timedOut;
    private final Hashtable attributes = new Hashtable();
    /**
     * Transient, so it reads false after deserialization.
     */
    private transient boolean attributeSet;
    private transient SessionService context;
    private transient SessionHolder holder;

    public JRunSession(SessionService service, String id, SessionHolder holder) {
        this.context = service;
        this.id = id;
        this.holder = holder;
        creationTime = lastAccessedTime = System.currentTimeMillis();
    }

    public boolean isSessionValid() {
        return valid;
    }

    public boolean isAttributeSet() {
        return attributeSet;
    }

    public void clearAttributeSet() {
        attributeSet = false;
    }

    public void setContext(SessionService service) {
        context = service;
    }

    public void setHolder(SessionHolder holder) {
        this.holder = holder;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public String getId() {
        return id;
    }

    /**
     * Marks the session as no longer new. When held, it passes the time to the holder, so its
     * timer measures idleness from now, and moves the session's LRU slot to most recently used.
     */
    public void updateLastAccessTime() {
        lastAccessedTime = System.currentTimeMillis();
        isNew = false;
        if (holder != null) {
            holder.setLastAccessTime(lastAccessedTime);
            context.setMostRecentlyUsed(holder.getLRUID());
        }
    }

    /**
     * The interval is kept even with no holder or an invalid session, but only a held, valid
     * session rearms its timer.
     */
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
        if (holder != null && valid) {
            holder.schedule(interval);
        }
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public long getCreationTime() {
        checkValid();
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public boolean isNew() {
        checkValid();
        return isNew;
    }

    /**
     * Throws NullPointerException on a deserialized session until setContext has been called.
     */
    public ServletContext getServletContext() {
        return context.getWebApplication().getServletContext();
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        checkValid();
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        checkValid();
        return new Vector(attributes.keySet()).elements();
    }

    public void setAttribute(String name, Object value) {
        checkValid();
        if (value == null) {
            removeAttribute(name);
            return;
        }
        attributeSet = true;
        // valueBound is sent before the put, so the listener gets the event while any old value is
        // still stored.
        if (value instanceof HttpSessionBindingListener && holder != null) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
        }
        Object old = attributes.put(name, value);
        if (holder == null) {
            return;
        }
        // Rebinding the same object sends no valueUnbound, yet it gets valueBound again and the
        // attribute listeners still get attributeReplaced.
        if (old != null && old != value && old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
        Vector listeners = context.getWebApplication().getHttpSessionAttributeListeners();
        if (listeners != null) {
            // The event carries the new value for an add and the replaced value for a replace.
            HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, old == null ? value : old);
            for (int i = 0; i < listeners.size(); i++) {
                HttpSessionAttributeListener l = (HttpSessionAttributeListener) listeners.elementAt(i);
                if (old == null) {
                    l.attributeAdded(event);
                } else {
                    l.attributeReplaced(event);
                }
            }
        }
    }

    public void removeAttribute(String name) {
        checkValid();
        Object old = attributes.remove(name);
        // Removing an absent name changes nothing and sends no events.
        if (old == null) {
            return;
        }
        attributeSet = true;
        if (holder == null) {
            return;
        }
        HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name, old);
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(event);
        }
        Vector listeners = context.getWebApplication().getHttpSessionAttributeListeners();
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((HttpSessionAttributeListener) listeners.elementAt(i)).attributeRemoved(event);
            }
        }
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        checkValid();
        return (String[]) attributes.keySet().toArray(new String[0]);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Order matters: the destroyed event fires while the attributes are still readable, then every
     * attribute is unbound, then the service drops the id. A second call throws from checkValid.
     */
    public void invalidate() {
        checkValid();
        context.fireSessionDestroyedEvent(this);
        unbindAll();
        valid = false;
        context.invalidateSession(id);
        context.remove(id, true);
    }

    // called by the holder's timer when the session was idle too long
    void expire() {
        // timedOut is set before invalidate so that destroyed-event listeners can tell expiry from
        // an explicit invalidate through isTimedOut.
        timedOut = true;
        invalidate();
    }

    // removes every attribute with its events; the session has ended or the server stops
    public void unbindAll() {
        if (holder != null) {
            holder.unschedule();
        }
        // Iterating over a copy of the names lets removeAttribute change the table during the
        // loop.
        Iterator names = new ArrayList(attributes.keySet()).iterator();
        while (names.hasNext()) {
            removeAttribute((String) names.next());
        }
    }

    // drops the attributes silently once they were written to storage
    public void clear() {
        // Unlike removeAttribute, sends no events and leaves attributeSet unchanged.
        attributes.clear();
    }

    private void checkValid() {
        if (!valid) {
            throw new IllegalStateException("session " + id + " is invalid");
        }
    }
}
