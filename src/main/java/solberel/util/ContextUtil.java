/*
 * Binds a JNDI name with slash-separated parts so that the bind does not fail on missing
 * intermediate contexts.
 */
package solberel.util;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ContextUtil {
    // Binds or replaces name, creating the missing intermediate contexts (jdbc/ in jdbc/test).
    public static void rebind(Context ctx, String name, Object obj) throws NamingException {
        // For "jdbc/pool/x", "jdbc" and then "jdbc/pool" are looked up and created if not found. A
        // leading slash ends the loop at once.
        for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
            try {
                ctx.lookup(name.substring(0, slash));
            } catch (NameNotFoundException e) {
                ctx.createSubcontext(name.substring(0, slash));
            }
        }
        ctx.rebind(name, obj);
    }
}
