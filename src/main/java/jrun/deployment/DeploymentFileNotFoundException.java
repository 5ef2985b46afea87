/*
 * A DeploymentException subtype built from a message alone, for catching separately.
 */
package jrun.deployment;

public class DeploymentFileNotFoundException extends DeploymentException {
    public DeploymentFileNotFoundException(String message) { super(message); }
}
