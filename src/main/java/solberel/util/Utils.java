package solberel.util;

import javax.servlet.http.HttpServletRequest;

public class Utils {
    public static String calculateFullURL(String url, HttpServletRequest request) { throw new UnsupportedOperationException("skeleton"); }
    public Utils() {}
}
