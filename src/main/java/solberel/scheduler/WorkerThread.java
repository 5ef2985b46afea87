package solberel.scheduler;

/** A thread that serves connections; NetworkService's handlers extend it. */
public class WorkerThread extends Thread {
    // No per-thread filter stack is kept in this server: nothing to clear between requests.
    public void clearFilterStack() { }
    public boolean isShutdown() { return false; }
}
