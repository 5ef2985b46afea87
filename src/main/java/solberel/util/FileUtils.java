package solberel.util;

public class FileUtils {
    public static String extractPrefix(String name) { throw new UnsupportedOperationException("skeleton"); }
    public static String getExtension(String name) { throw new UnsupportedOperationException("skeleton"); }
    public static String normalize(String path) { throw new UnsupportedOperationException("skeleton"); }
    public static String trimTrailingDotsSpacesNull(String path) { throw new UnsupportedOperationException("skeleton"); }
    public FileUtils() {}
}
