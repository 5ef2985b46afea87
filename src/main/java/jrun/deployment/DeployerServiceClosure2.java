package jrun.deployment;

import java.io.IOException;

public class DeployerServiceClosure2 extends RuntimeException {
    public DeployerServiceClosure2(DeployerService outer, IOException cause, String message) { super(message, cause); }
}
