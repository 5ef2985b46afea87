/*
 * A ServicePartition subclass that adds no members of its own.
 */
package solberel.kernel;

public class ConfigurableServicePartition extends ServicePartition {
}
