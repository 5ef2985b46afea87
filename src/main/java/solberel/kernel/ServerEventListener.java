/*
 * Callback that receives a ServerEvent along with an opaque handback object.
 */
package solberel.kernel;

public interface ServerEventListener {
    void handleEvent(ServerEvent event, Object handback);
}
