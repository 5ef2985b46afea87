package solberel.util;

import javax.naming.Context;
import jrun.servlet.metadata.WebAppMetaData;
import solberel.logger.Logger;

public class EncContextUtil {
    public static void initializeServerENC(Context context, WebAppMetaData metaData, Logger logger) { throw new UnsupportedOperationException("skeleton"); }
    public EncContextUtil() {}
}
