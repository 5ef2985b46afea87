package jrun.naming;

import javax.naming.NamingException;

public class NamingService {
    public static Object lookupInServerContext(String name) throws NamingException { throw new UnsupportedOperationException("skeleton"); }
    public NamingService() {}
}
