/*
 * Checked deployment failure whose message grows: each addMessage call appends a newline and a
 * line, and getMessage returns the base message followed by all of them.
 */
package jrun.deployment;

public class DeploymentException extends Exception {
    private String added = "";

    public DeploymentException(String message) { super(message); }
    public DeploymentException(String message, Throwable cause) { super(message, cause); }
    public DeploymentException(Throwable cause) { super(cause); }

    /** Appends a line of context to the message. */
    public void addMessage(String message) { added += "\n" + message; }

    public String getMessage() { return super.getMessage() + added; }
}
