package jrun.naming;

import javax.naming.Context;
import javax.naming.NamingException;
import solberel.kernel.ServiceAdapter;

/** The NamingService of jrun.xml: owns the server name space (NamingContext); destroy empties it. */
public class NamingService extends ServiceAdapter {
    public static Object lookupInServerContext(String name) throws NamingException {
        return NamingContext.ROOT.lookup(name);
    }

    public static Context getServerContext() {
        return NamingContext.ROOT;
    }

    public void destroy() throws Exception {
        NamingContext.ROOT.clear();
        super.destroy();
    }
}
