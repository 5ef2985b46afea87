package jrun.naming;

import java.util.Hashtable;
import javax.naming.Context;

public class JndiSecurityHelper {
    // The server name space; no credentials are checked in this server.
    public static Context getInitialContext(Hashtable env) { return NamingContext.ROOT; }
}
