package jrun.security;

/**
 * The security context id of the caller on this thread (for calls into EJBs).
 */
public class JRunClientSecurityContext {
    private static final ThreadLocal securityId = new ThreadLocal();

    public static void setSecurityID(Object contextId) {
        securityId.set(contextId);
    }

    public static Object getSecurityID() {
        return securityId.get();
    }
}
