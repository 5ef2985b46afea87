package jrun.jsp;

import solberel.util.FileUtils;

public class Utils
{
    /** A legal Java identifier for a page path: letters and digits kept, '/' as "__", any other char as "_hex_". */
    public static String getPageClassName(String pagePathInfo)
    {
        StringBuffer sb = new StringBuffer("jrun");
        for (int i = 0; i < pagePathInfo.length(); i++)
        {
            char c = pagePathInfo.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else if (c == '/')
                sb.append("__");
            else
                sb.append('_').append(Integer.toHexString(c)).append('_');
        }
        return sb.toString();
    }

    public static String expandURI(String currentPath, String uri)
    {
        return currentPath.substring(0, currentPath.lastIndexOf('/') + 1) + uri;
    }

    /** An absolute path (as all callers pass) with "//", "." and ".." folded out; see FileUtils.normalize. */
    public static String canonicalizeURI(String uri)
    {
        return FileUtils.normalize(uri);
    }
}
