/*
 * Shared names for HTTP header fields and for the request attributes the servlet API uses to
 * expose details of a secure connection, gathered in one interface so implementing classes can
 * refer to them unqualified.
 */
package jrun.servlet;

public interface HttpConstants {
    /**
     * These three are the standard servlet request attribute names holding the client certificate
     * chain, the cipher suite and the key size.
     */
    public static final String CERTIFICATES_ATTR = "javax.servlet.request.X509Certificate";
    public static final String CIPHER_SUITE_ATTR = "javax.servlet.request.cipher_suite";
    public static final String KEY_SIZE_ATTR = "javax.servlet.request.key_size";

    /**
     * Header field names spelled with the usual HTTP capitalization; header lookups are
     * case-insensitive in HTTP, so these serve as canonical spellings.
     */
    public static final String CONTENT_LENGTH   = "Content-Length";
    public static final String CONTENT_TYPE     = "Content-Type";
    public static final String CONTENT_LANGUAGE = "Content-Language";
    public static final String CONNECTION	= "Connection";
    public static final String COOKIE		= "Cookie";
    public static final String SET_COOKIE	= "Set-Cookie";
    public static final String HOST		= "Host";
    public static final String LOCATION     = "Location";
    public static final String DATE		= "Date";
    public static final String SERVER		= "Server";
    public static final String CACHE_CONTROL= "Cache-Control";
    public static final String EXPIRES      = "Expires";
    public static final String ACCEPT_CHARSET = "Accept-Charset";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String REFERER		= "Referer";
}
