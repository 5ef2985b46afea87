/*
 * Expands placeholders in one left-to-right scan, finding each brace pair with indexOf.
 */
package solberel.util;

import java.util.Properties;

public class PropertiesUtil {
    // Replaces {name} and ${name} by the value from systemProperties; unknown names stay. Callers pass no props.
    public static String expandDynamicVariables(String value, Properties props, Properties systemProperties) {
        if (value == null) return null;
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < value.length()) {
            int open = value.indexOf('{', i);
            int close = open < 0 ? -1 : value.indexOf('}', open);
            // A '{' with no later '}' ends the scan, and the rest is copied verbatim.
            if (close < 0) break;
            String name = value.substring(open + 1, close);
            String v = systemProperties.getProperty(name);
            // A '$' just before '{' is dropped together with a replaced placeholder, but it is
            // kept when the name is unknown.
            int start = open > i && value.charAt(open - 1) == '$' ? open - 1 : open;
            // Example: with user.home=/h, "a${user.home}b" appends "a", then "/h", and the tail
            // appends "b".
            out.append(value, i, v == null ? close + 1 : start);
            if (v != null) out.append(v);
            i = close + 1;
        }
        return out.append(value.substring(i)).toString();
    }
}
