package jrun.jsp;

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

    /** Folds "//", "." and ".." out of a path; keeps a trailing '/'; throws IllegalArgumentException above the root. */
    public static String canonicalizeURI(String uri)
    {
        String[] parts = uri.split("/");
        String[] out = new String[parts.length];
        int n = 0;
        for (int i = 0; i < parts.length; i++)
        {
            String p = parts[i];
            if (p.length() == 0 || p.equals("."))
                continue;
            if (p.equals(".."))
            {
                if (n == 0)
                    throw new IllegalArgumentException(uri);
                n--;
            }
            else
                out[n++] = p;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
            sb.append('/').append(out[i]);
        if (n == 0 || uri.endsWith("/") || uri.endsWith("/.") || uri.endsWith("/.."))
            sb.append('/');
        return sb.toString();
    }
}
