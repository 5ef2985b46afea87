package solberel.util;

import java.net.URL;
import solberel.logger.Logger;

public class JarUtils {
    public static URL[] getClasspathURLs(URL root, Logger logger) { throw new UnsupportedOperationException("skeleton"); }
    public JarUtils() {}
}
