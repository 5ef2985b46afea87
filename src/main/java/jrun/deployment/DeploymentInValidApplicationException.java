/*
 * A DeploymentException subtype built from a message alone, for catching separately.
 */
package jrun.deployment;

public class DeploymentInValidApplicationException extends DeploymentException {
    public DeploymentInValidApplicationException(String message) { super(message); }
}
