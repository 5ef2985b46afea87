package jrun.security;

public class JRunClientSecurityContext {
    public static void setSecurityID(Object contextId) { throw new UnsupportedOperationException("skeleton"); }
    public static Object getSecurityID() { throw new UnsupportedOperationException("skeleton"); }
    public JRunClientSecurityContext() {}
}
