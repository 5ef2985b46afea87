/*
 * Implemented by ClusterService; isEnabled is true when peers are configured.
 */
package solberel.cluster;

public interface ClusterManager {
    boolean isEnabled();
}
