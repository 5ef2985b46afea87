/*
 * Keeps a server status shared across instances and hands each new status to every registered
 * listener with its handback; a listener's runtime failure is logged without stopping the rest.
 */
package solberel.kernel;

import java.util.ArrayList;
import java.util.List;

/** The :service=JRunServiceDeployer MBean: tells listeners when the server has started. */
public class JRunServiceDeployer extends ServiceAdapter {
    /**
     * Static: fire on any instance changes what getServerStatus returns.
     */
    private static ServerEvent status = new ServerEvent(0);
    private final List listeners = new ArrayList();

    public static ServerEvent getServerStatus() { return status; }

    // A listener added after the start hears of it at once.
    public void addEventListener(ServerEventListener listener, Object handback) {
        ServerEvent current;
        synchronized (listeners) {
            listeners.add(new Object[] { listener, handback });
            current = status;
        }
        // Status is read under fire's lock, so a listener registered during the start event hears
        // it exactly once.
        if (current.getType() == 1) listener.handleEvent(current, handback);
    }

    void fire(ServerEvent event) {
        Object[][] all;
        synchronized (listeners) {
            status = event;
            all = (Object[][]) listeners.toArray(new Object[0][]);
        }
        for (int i = 0; i < all.length; i++) {
            try {
                ((ServerEventListener) all[i][0]).handleEvent(event, all[i][1]);
            } catch (RuntimeException e) {
                getLogger().logError(String.valueOf(all[i][0]), e);
            }
        }
    }
}
