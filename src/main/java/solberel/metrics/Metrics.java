/*
 * Named integer metrics: create or find one by name, then update and read it by index.
 */
package solberel.metrics;

public interface Metrics {
    int createMetric(String name);
    int createMetric(String name, boolean cumulative);
    int findMetric(String name);
    void updateMetric(int index, int delta);
    int getMetric(int index);
}
