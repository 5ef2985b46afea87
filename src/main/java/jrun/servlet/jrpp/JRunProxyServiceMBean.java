/*
 * An empty interface that declares no methods or constants.
 */
package jrun.servlet.jrpp;

public interface JRunProxyServiceMBean {
}
