package jrun.security;

import java.security.Principal;
import java.util.Collection;

public interface JRunSecurityManager {
    boolean isPrincipalInRole(Principal principal, Collection roles, Object unused);
    void closeSecurityContext(Object contextId);
    Object authenticateSecurityContext(Principal principal, String password) throws Exception;
    Object authenticateSecurityContext(Principal principal) throws Exception;
    SecurityContext getSecurityContext(Object contextId) throws Exception;
}
