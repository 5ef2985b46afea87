package solberel.util;

import javax.naming.Context;

public class ContextUtil {
    public static void rebind(Context ctx, String name, Object obj) { throw new UnsupportedOperationException("skeleton"); }
    public ContextUtil() {}
}
