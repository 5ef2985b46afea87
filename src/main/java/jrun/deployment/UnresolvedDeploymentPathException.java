package jrun.deployment;

import java.io.IOException;

/** Unchecked, from DeployerService.fixURLUtility: a deployment file name whose canonical path cannot be read. */
public class UnresolvedDeploymentPathException extends RuntimeException {
    /**
     * The deployer argument is not kept; only the message and the cause reach the exception.
     */
    public UnresolvedDeploymentPathException(DeployerService deployer, IOException cause, String message) { super(message, cause); }
}
