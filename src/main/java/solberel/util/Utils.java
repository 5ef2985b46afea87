/*
 * Builds absolute redirect targets from the request's scheme, host, port and URI.
 */
package solberel.util;

import javax.servlet.http.HttpServletRequest;

public class Utils {
    // Makes a redirect location absolute: scheme://host[:port] and, for a relative path, the request's directory.
    public static String calculateFullURL(String url, HttpServletRequest request) {
        // Anything that already has a scheme, such as "mailto:x", is returned unchanged.
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return url;
        String scheme = request.getScheme();
        int port = request.getServerPort();
        StringBuffer full = new StringBuffer(scheme).append("://").append(request.getServerName());
        if (port > 0 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) full.append(':').append(port);
        if (url.startsWith("//")) return scheme + ":" + url;
        if (!url.startsWith("/")) {
            String uri = request.getRequestURI();
            // Example: URI "/app/a/page.jsp" with url "b.jsp" ends in "/app/a/b.jsp".
            full.append(uri.substring(0, uri.lastIndexOf('/') + 1));
        }
        return full.append(url).toString();
    }
}
