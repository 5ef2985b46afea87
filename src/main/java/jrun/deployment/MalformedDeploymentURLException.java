package jrun.deployment;

import java.net.MalformedURLException;

/** Unchecked, from DeployerService.fixURLUtility: a deployment file name that gives no valid file: URL. */
public class MalformedDeploymentURLException extends RuntimeException {
    /**
     * The deployer argument is not kept; only the message and the cause reach the exception.
     */
    public MalformedDeploymentURLException(DeployerService deployer, MalformedURLException cause, String message) { super(message, cause); }
}
