package jrun.naming;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingException;

public class JndiSecurityHelper {
    public static Context getInitialContext(Hashtable env) throws NamingException { throw new UnsupportedOperationException("skeleton"); }
    public JndiSecurityHelper() {}
}
