package jrun.deployment;

public class DeploymentException extends Exception {
    public DeploymentException(String message) { super(message); }
    public DeploymentException(String message, Throwable cause) { super(message, cause); }
    public DeploymentException(Throwable cause) { super(cause); }
    public void addMessage(String message) { throw new UnsupportedOperationException("skeleton"); }
}
