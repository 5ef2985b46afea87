/*
 * Lets an included page write body output through to the wrapped response, while every override
 * silently drops a change to status, headers, cookies, content type, length or locale.
 */
package jrun.servlet;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** The response of an include target: status and header changes are ignored. */
public class IncludeResponseWrapper extends HttpServletResponseWrapper {
    public IncludeResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public void setStatus(int sc) { }
    public void setStatus(int sc, String msg) { }
    /**
     * Errors and redirects are ignored without an exception, so the including page's response
     * continues.
     */
    public void sendError(int sc) { }
    public void sendError(int sc, String msg) { }
    public void sendRedirect(String location) { }
    public void setHeader(String name, String value) { }
    public void addHeader(String name, String value) { }
    public void setIntHeader(String name, int value) { }
    public void addIntHeader(String name, int value) { }
    public void setDateHeader(String name, long date) { }
    public void addDateHeader(String name, long date) { }
    public void addCookie(Cookie cookie) { }
    public void setContentType(String type) { }
    public void setContentLength(int len) { }
    public void setLocale(Locale locale) { }
    /**
     * Only reset is dropped here; resetBuffer and flushBuffer still reach the wrapped response.
     */
    public void reset() { }
}
