/*
 * Receives added and removed events for peer stubs, excluding the service's own.
 */
package solberel.cluster;

public interface PeerListener {
    void peerAddedEvent(ClusterableService peer);
    void peerRemovedEvent(ClusterableService peer);
}
