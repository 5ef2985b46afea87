/*
 * Declares no methods; it serves only as a type for implementers.
 */
package jrun.deployment;

public interface DeployerServiceMBean {
}
