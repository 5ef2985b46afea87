package jrun.naming;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/** java.naming.factory.initial of the server (set by solberel.kernel.JRun): new InitialContext() is the server name space. */
public class NamingContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable environment) { return NamingContext.ROOT; }
}
