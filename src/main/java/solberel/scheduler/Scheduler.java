/*
 * Runs Runnables once after a delay on a lazily created pool of four daemon threads. pending maps
 * each Runnable to its current future. A wrapper task first clears its own entry, then runs the
 * Runnable and logs anything it throws.
 */
package solberel.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import solberel.logger.Logger;

/** One-shot delayed runs on a shared pool of daemon threads; one pending run per Runnable. */
public class Scheduler {
    private static final Map pending = new HashMap();
    private static ScheduledExecutorService executor;

    public static synchronized void schedule(final Runnable runnable, long msFromNow) {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "scheduler");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        // Scheduling the same Runnable again cancels the earlier pending run, so the run moves
        // instead of doubling. cancel(false) does not interrupt a run already in progress.
        unschedule(runnable);
        // The array lets the wrapper compare against its own future. Because schedule holds the
        // Scheduler.class lock until the put, even a zero-delay wrapper blocks until future[0] is
        // set.
        final ScheduledFuture[] future = new ScheduledFuture[1];
        future[0] = executor.schedule(new Runnable() {
            public void run() {
                synchronized (Scheduler.class) {
                    // The entry is removed only if it is still this run's future, so a newer
                    // scheduling of the same Runnable is not dropped.
                    if (pending.get(runnable) == future[0]) pending.remove(runnable);
                }
                try {
                    runnable.run();
                } catch (Throwable t) {
                    // Catching here logs failures under the name "Scheduler" instead of leaving
                    // them captured unseen in the future.
                    new Logger("Scheduler").logError(String.valueOf(runnable), t);
                }
            }
        }, Math.max(0, msFromNow), TimeUnit.MILLISECONDS);
        pending.put(runnable, future[0]);
    }

    public static synchronized void unschedule(Runnable runnable) {
        ScheduledFuture future = (ScheduledFuture) pending.remove(runnable);
        if (future != null) future.cancel(false);
    }
}
