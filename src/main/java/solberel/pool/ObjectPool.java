package solberel.pool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import solberel.logger.Logger;
import solberel.scheduler.Scheduler;
import solberel.util.RB;

/**
 * A pool of reusable objects. Idle objects are in <code>unlocked</code>,
 * objects handed out in <code>locked</code>, each mapped to the time it went
 * there; <code>count</code> is the number of live objects. Subclasses check
 * objects out themselves; a sweep every interval (on the kernel Scheduler) expires objects idle longer than
 * the timeout, down to the minimum size.
 */
public abstract class ObjectPool {
    protected PoolMetaData metadata;
    protected Hashtable unlocked = new Hashtable();
    protected Hashtable locked = new Hashtable();
    protected int count;
    private Logger logger;
    private Runnable sweeper;

    public ObjectPool(PoolMetaData metadata) {
        this.metadata = metadata;
    }

    protected abstract Object create() throws Exception;

    protected abstract void expire(Object o);

    protected abstract boolean holdingLock(Object o);

    /**
     * Must be called before init, since init logs through getLogger, which is null until then.
     */
    protected void initLogger() {
        logger = new Logger(getPoolname());
    }

    public Logger getLogger() {
        return logger;
    }

    /** creates the minimum number of objects and starts the sweeper */
    public void init() throws Exception {
        synchronized (this) {
            try {
                // One failed create stops the filling; objects made so far stay in the pool.
                while (count < metadata.getMinimumSize()) {
                    unlocked.put(create(), new Long(System.currentTimeMillis()));
                    count++;
                }
            } catch (Exception e) {
                // the pool still starts; objects are created when asked for
                getLogger().logError(RB.getString(ObjectPool.class, "ObjectPool.createFailed", getPoolname(), e.getMessage()));
            }
        }
        // A timeout of 0 or less means no sweeper. Calling init again does not start a second one.
        if (metadata.getTimeout() > 0 && sweeper == null) {
            sweeper = new Runnable() {
                public void run() {
                    // Passes itself so a sweep already scheduled stops once closeAllResources has
                    // cleared or replaced sweeper.
                    sweep(this);
                }
            };
            Scheduler.schedule(sweeper, metadata.getInterval() * 1000L);
        }
    }

    synchronized void sweep(Runnable run) {
        if (sweeper != run) return;  // closed
        // Timeout and interval are in seconds. With a timeout of 300 at 1,000,000 ms, idleSince is
        // 700,000.
        long idleSince = System.currentTimeMillis() - metadata.getTimeout() * 1000L;
        // Iterates over a copy so entries can be removed, and stops as soon as count is down to
        // the minimum.
        for (Iterator i = new ArrayList(unlocked.keySet()).iterator();
             i.hasNext() && count > metadata.getMinimumSize();) {
            Object o = i.next();
            // An object for which holdingLock is true stays, however long it has been idle.
            if (((Long)unlocked.get(o)).longValue() < idleSince && !holdingLock(o)) {
                unlocked.remove(o);
                count--;
                expire(o);
            }
        }
        // Each sweep schedules the next one.
        Scheduler.schedule(sweeper, metadata.getInterval() * 1000L);
    }

    public synchronized void checkIn(Object o) {
        // An object not found in locked is expired instead of pooled.
        if (locked.remove(o) == null) {
            expire(o);  // the pool was closed while it was out
            return;
        }
        unlocked.put(o, new Long(System.currentTimeMillis()));
        // Wakes threads waiting on the pool for an idle object.
        notifyAll();
    }

    public synchronized void closeAllResources() {
        if (sweeper != null) {
            Scheduler.unschedule(sweeper);
            sweeper = null;
        }
        // Only idle objects are expired here. Checked-out ones are expired on checkIn, because
        // locked no longer holds them.
        for (Enumeration e = unlocked.keys(); e.hasMoreElements();) expire(e.nextElement());
        unlocked.clear();
        locked.clear();
        count = 0;
    }

    public String getPoolname() {
        return metadata.getName();
    }
}
