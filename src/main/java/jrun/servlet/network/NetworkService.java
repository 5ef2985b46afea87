package jrun.servlet.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import javax.net.ssl.SSLServerSocketFactory;
import solberel.kernel.ServiceAdapter;
import solberel.license.LicenseService;
import solberel.metrics.Metrics;
import solberel.scheduler.WorkerThread;
import solberel.util.RB;

/**
 * A listening socket served by worker threads. An acceptor thread gets each connection from
 * {@link #createRunnable()} and hands it to a worker of its own, which runs
 * {@code while ((w = swapRunnable(r)) != null) invokeRunnable(w)} until the connection ends.
 * With MAX_HANDLER_THREADS workers busy, a new connection is refused with {@code destroyRunnable(r, 1)}.
 */
public abstract class NetworkService extends ServiceAdapter {
    private static final int MAX_HANDLER_THREADS = 100;
    /** Unlicensed servers serve only this machine's addresses; LicenseService decides, nothing turns it off. */
    protected boolean singleIP = LicenseService.isSingleIP();
    protected Metrics metrics;
    private int port = 51000;
    private String bindAddress = "*";
    private ServerSocket serverSocket;
    private volatile boolean shutdown;
    private Thread acceptor;
    private final ArrayList handlers = new ArrayList();

    public abstract Runnable createRunnable() throws InterruptedException;

    public abstract Runnable swapRunnable(Runnable r) throws InterruptedException;

    public abstract void invokeRunnable(Runnable r);

    /** Ends a connection; reason 1 = busy. */
    public abstract void destroyRunnable(Runnable r, int reason);

    public abstract boolean getSSL();

    public void start() throws Exception {
        super.start();
        serverSocket = getSSL() ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind("*".equals(bindAddress) ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port), 100);
        serverSocket.setSoTimeout(500);
        shutdown = false;
        acceptor = new Thread(getName() + "-accept") {
            public void run() {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws Exception {
        shutdown = true;
        if (acceptor != null) acceptor.join(5000);
        if (serverSocket != null) serverSocket.close();
        ArrayList running;
        synchronized (handlers) {
            running = new ArrayList(handlers);
        }
        for (Iterator i = running.iterator(); i.hasNext();) ((Thread) i.next()).join(5000);
        super.stop();
    }

    private void acceptLoop() {
        while (!shutdown) {
            Runnable r;
            try {
                r = createRunnable();
            } catch (InterruptedException e) {
                continue;
            }
            if (r == null) continue;
            synchronized (handlers) {
                if (handlers.size() < MAX_HANDLER_THREADS) {
                    Handler h = new Handler(r);
                    handlers.add(h);
                    h.start();
                    continue;
                }
            }
            getLogger().logWarning(RB.getString(this, "NetworkService.Busy", getName(), MAX_HANDLER_THREADS));
            destroyRunnable(r, 1);
        }
    }

    /** Serves one connection until it ends, the idle timeout passes or the service stops. */
    private final class Handler extends WorkerThread {
        private final Runnable connection;

        Handler(Runnable connection) {
            this.connection = connection;
            setName(NetworkService.this.getName() + "-worker");
            setDaemon(true);
        }

        public boolean isShutdown() {
            return shutdown;
        }

        public void run() {
            try {
                for (Runnable w; (w = swapRunnable(connection)) != null;) invokeRunnable(w);
            } catch (InterruptedException e) {
                destroyRunnable(connection, 0);
            } catch (RuntimeException e) {
                getLogger().logError(getName(), e);
                destroyRunnable(connection, 0);
            } finally {
                synchronized (handlers) {
                    handlers.remove(this);
                }
            }
        }
    }

    protected Socket accept() throws IOException, InterruptedException {
        return serverSocket.accept();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /** The address the service listens on; * for every address of this machine. */
    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    /** An idle connection is kept 300 seconds. */
    public int getTimeoutMs() {
        return 300000;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public int getInputMetricIndex() {
        return 0;
    }

    public int getOutputMetricIndex() {
        return 0;
    }

    /** Request counts go to the Metrics service when one is attached; none exists in this server. */
    public void updateRequestMetrics() {
    }
}
