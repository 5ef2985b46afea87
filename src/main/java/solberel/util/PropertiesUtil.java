package solberel.util;

import java.util.Properties;

public class PropertiesUtil {
    public static String expandDynamicVariables(String value, Properties p2, Properties systemProperties) { throw new UnsupportedOperationException("skeleton"); }
    public PropertiesUtil() {}
}
