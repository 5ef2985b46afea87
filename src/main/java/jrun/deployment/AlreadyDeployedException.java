/*
 * A DeploymentException subtype built from a message alone, so callers can catch it separately.
 */
package jrun.deployment;

public class AlreadyDeployedException extends DeploymentException {
    public AlreadyDeployedException(String message) { super(message); }
}
