package solberel.scheduler;

public class WorkerThread extends Thread {
    public void clearFilterStack() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isShutdown() { throw new UnsupportedOperationException("skeleton"); }
    public WorkerThread() {}
}
