package solberel.util;

import java.io.File;
import java.net.URL;

public class URLUtil {
    public static URL getNestedFile(URL archiveURL, String entryName, String tempDirectory) { throw new UnsupportedOperationException("skeleton"); }
    public static String uriSlash(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public static File makeExpandedLocalCopy(URL url, String tempDirectory) { throw new UnsupportedOperationException("skeleton"); }
    public static URL generateURLDirectory(URL url, String deploymentOrigin) { throw new UnsupportedOperationException("skeleton"); }
    public URLUtil() {}
}
