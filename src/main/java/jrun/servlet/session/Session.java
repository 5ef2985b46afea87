/*
 * Declares the per-application session service: finding, creating and validating sessions, reading
 * ids from cookies or URLs, encoding them into URLs, replication, swapping and setting a class
 * loader.
 */
package jrun.servlet.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import solberel.kernel.ServiceMBean;

public interface Session extends ServiceMBean {
    HttpSession findSession(String sessionId);
    HttpSession createSession(String id);
    boolean isValidId(String sessionId);
    Cookie getCookie(String id);
    String getUrlSessionID(HttpServletRequest request);
    String getCookieSessionID(HttpServletRequest request);
    boolean getCookieActive();
    String encodeURL(String url, String id);
    boolean isReplicationServicePresent();
    void replicate(HttpSession session);
    boolean isImmediateSwap();
    void writeSession(JRunSession session);
    void setClassLoader(ClassLoader loader);
}
