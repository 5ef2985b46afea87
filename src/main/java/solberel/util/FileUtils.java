package solberel.util;

import java.io.File;

public class FileUtils {

    /** "x.ear" -> "x"; the last path segment without its extension. */
    public static String extractPrefix(String name) {
        name = name.replace('\\', '/');
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension of the last path segment without its dot, or "". */
    public static String getExtension(String name) {
        if (name == null)
            return "";
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot + 1) : "";
    }

    /** Resolves ".", ".." and "//" in a path, keeping a leading and a trailing slash; IllegalArgumentException above its root. */
    public static String normalize(String path) {
        if (path == null)
            return null;
        String[] segments = path.split("/");
        String[] out = new String[segments.length];
        int n = 0;
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            if (s.length() == 0 || s.equals("."))
                continue;
            if (s.equals("..")) {
                if (n == 0)
                    throw new IllegalArgumentException(path);
                n--;
            } else {
                out[n++] = s;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0 || path.startsWith("/"))
                sb.append('/');
            sb.append(out[i]);
        }
        boolean dir = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..") || path.equals(".");
        if (dir && (n > 0 || path.startsWith("/")))
            sb.append('/');
        return sb.toString();
    }

    /** Drops trailing dots, spaces and NULs (names Windows would treat as the same file). */
    public static String trimTrailingDotsSpacesNull(String path) {
        int end = path.length();
        while (end > 1 && ".\u0020\u0000".indexOf(path.charAt(end - 1)) >= 0)
            end--;
        return path.substring(0, end);
    }

    /** Deletes a file or a directory tree. */
    public static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }
}
