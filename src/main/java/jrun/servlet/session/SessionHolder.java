/*
 * Tracks one session through states 1, 2 and 4, loading a swapped-out session back from the
 * service on demand. It also serves as the Runnable the service schedules for expiry. The timer
 * uses the holder's own lastAccess and maxInactive, so it keeps working after the session object
 * is dropped. Any state other than 1 releases the session reference, and state 4 also cancels the
 * timer.
 */
package jrun.servlet.session;

/**
 * One entry of a SessionService: the session while in memory (state 1), or its id while it
 * is swapped out to storage (2) or saved at shutdown (4). It is also the session's expiry
 * timer, so a swapped-out session times out too.
 */
public class SessionHolder implements Runnable {
    private final SessionService service;
    private final String id;
    private JRunSession session;
    private int state = 1;
    private int lruId = -1;
    private long lastAccess = System.currentTimeMillis();
    private int maxInactive;

    public SessionHolder(SessionService service, String id) {
        this.service = service;
        this.id = id;
        session = new JRunSession(service, id, this);
    }

    /**
     * Keeps the existing session's last access time and registers its id with the service's
     * generator so the id counts as valid.
     */
    public SessionHolder(SessionService service, JRunSession session) {
        this.service = service;
        this.id = session.getId();
        this.session = session;
        lastAccess = session.getLastAccessedTime();
        service.sessionIdGenerator.addSessionId(id);
    }

    public void setState(int state) {
        this.state = state;
        if (state != 1) {
            session = null;
        }
        if (state == 4) {
            service.unscheduleRunnable(this);
        }
    }

    public void setLRUID(int id) {
        lruId = id;
    }

    public int getLRUID() {
        return lruId;
    }

    public String getSessionID() {
        return id;
    }

    /**
     * Synchronized so two threads reaching a swapped session retrieve it once. A failed retrieve
     * returns null and leaves the state at 2.
     */
    public synchronized JRunSession getSession() {
        if (state == 2) {
            JRunSession s = service.retrieve(this);
            if (s == null) {
                return null;
            }
            session = s;
            state = 1;
            service.updateInMemoryCount(1);
            service.notifyDidActivate(s);
        }
        return session;
    }

    public boolean isInMemory() {
        return state == 1;
    }

    public boolean isSwapped() {
        return state == 2;
    }

    public void setLastAccessTime(long time) {
        lastAccess = time;
    }

    // (re)arms the expiry timer; 0 or less means never
    void schedule(int seconds) {
        maxInactive = seconds;
        if (seconds > 0) {
            // The delay counts from the last access, not from now: an access 10 s ago with a 30 s
            // interval gives a 20 s delay.
            service.scheduleRunnable(this, lastAccess + seconds * 1000L - System.currentTimeMillis());
        } else {
            service.unscheduleRunnable(this);
        }
    }

    void unschedule() {
        service.unscheduleRunnable(this);
    }

    public void run() {
        // Stops without rescheduling if the session was saved, the holder table is gone, a newer
        // holder replaced this one, or expiry is off.
        if (state == 4 || service.holders == null || service.holders.get(id) != this || maxInactive <= 0) {
            return;
        }
        // An access after scheduling moved lastAccess forward, so the timer waits out the
        // remainder instead of expiring.
        long left = lastAccess + maxInactive * 1000L - System.currentTimeMillis();
        if (left > 0) {
            service.scheduleRunnable(this, left);
            return;
        }
        // A swapped session is loaded back so its events and unbinding run. If that fails, the id
        // is still invalidated and removed.
        JRunSession s = getSession();
        if (s != null && s.isSessionValid()) {
            s.expire();
        } else {
            service.invalidateSession(id);
            service.remove(id, true);
        }
    }
}
