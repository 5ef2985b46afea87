/*
 * Declares no members; implementing it adds nothing to a class.
 */
package solberel.metrics;

public interface MetricsConstants {
}
