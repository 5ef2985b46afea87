package jrun.deployment;

import java.net.MalformedURLException;

public class DeployerServiceClosure extends RuntimeException {
    public DeployerServiceClosure(DeployerService outer, MalformedURLException cause, String message) { super(message, cause); }
}
