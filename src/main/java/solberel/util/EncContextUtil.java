package solberel.util;

import javax.naming.Context;
import javax.naming.NamingException;
import jrun.naming.NamingContext;
import jrun.servlet.metadata.WebAppMetaData;
import solberel.logger.Logger;

public class EncContextUtil {
    // Gives the web app (the current context class loader) its own java:comp/env.
    public static void initializeServerENC(Context context, WebAppMetaData metaData, Logger logger) throws NamingException {
        NamingContext.createEnc(Thread.currentThread().getContextClassLoader());
    }
}
