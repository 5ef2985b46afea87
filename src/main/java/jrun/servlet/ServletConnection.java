/*
 * Serves one web-server connection, which is reused for each of its requests. readRequest must run
 * first: it clears everything the last request left and binds the connection to the current
 * thread. Request data such as getHeader, getRequestURI and getOutputStream come from the
 * subclass. Parameters are parsed lazily from the query and a form body, and BodyStream's
 * mark/reset leaves that body readable for the servlet. Headers and cookies collect in memory
 * until commitHeaders writes them and sets committed, after which setters ignore changes. finish
 * ends the request.
 */
package jrun.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import solberel.metrics.Metrics;
import solberel.util.MultiKeyContainer;
import solberel.util.NoCaseContainer;
import solberel.util.StringUtils;

/**
 * One connection from a web server, seen as the request being served and its response. The subclass reads
 * the request (its line, headers and body source) and writes the response (status, headers, body, end);
 * this class keeps the rest: headers out, status, cookies, attributes, parameters and the body stream.
 * It is reused for each request of the connection.
 */
public abstract class ServletConnection implements HttpServletRequest, HttpServletResponse {
    /**
     * Set by readRequest, so getCurrent returns the connection of the request that this thread
     * most recently began.
     */
    private static final ThreadLocal current = new ThreadLocal();
    /**
     * getDateHeader tries these three HTTP date layouts in this order, and the set and add
     * date-header methods always format with the first one.
     */
    private static final HeaderDateFormat[] DATE_FORMATS = {new HeaderDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz"),
        new HeaderDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz"), new HeaderDateFormat("EEE MMM d HH:mm:ss yyyy")};
    /**
     * Maps each status code, as an Integer, to its standard reason phrase; it is filled once when
     * the class loads.
     */
    private static final HashMap REASONS = new HashMap();

    static {
        // Each entry is "code phrase": the first three characters are the code and everything
        // after the space is the phrase.
        String[] r = ("100 Continue|101 Switching Protocols|200 OK|201 Created|202 Accepted|"
            + "203 Non-Authoritative Information|204 No Content|205 Reset Content|206 Partial Content|"
            + "300 Multiple Choices|301 Moved Permanently|302 Moved Temporarily|303 See Other|304 Not Modified|"
            + "305 Use Proxy|307 Temporary Redirect|400 Bad Request|401 Unauthorized|402 Payment Required|"
            + "403 Forbidden|404 Not Found|405 Method Not Allowed|406 Not Acceptable|"
            + "407 Proxy Authentication Required|408 Request Timeout|409 Conflict|410 Gone|411 Length Required|"
            + "412 Precondition Failed|413 Request Entity Too Large|414 Request-URI Too Long|"
            + "415 Unsupported Media Type|416 Requested Range Not Satisfiable|417 Expectation Failed|"
            + "500 Internal Server Error|501 Not Implemented|502 Bad Gateway|503 Service Unavailable|"
            + "504 Gateway Timeout|505 HTTP Version Not Supported").split("\\|");
        // For example, "404 Not Found" becomes the key 404 with the value "Not Found".
        for (int i = 0; i < r.length; i++) REASONS.put(Integer.valueOf(r[i].substring(0, 3)), r[i].substring(4));
    }

    protected final NoCaseContainer headersIn = new NoCaseContainer();
    protected final NoCaseContainer headersOut = new NoCaseContainer();
    /**
     * Set by commitHeaders and cleared by readRequest; while it is true, the status, header and
     * cookie setters change nothing.
     */
    protected boolean committed;
    protected Metrics metrics;
    protected int bytesIn;
    private final HashMap attributes = new HashMap();
    private final JRunCookieUtils cookies = new JRunCookieUtils();
    private final BodyStream in = new BodyStream();
    private int status;
    private String reason;
    private String characterEncoding;
    /**
     * Null until the first parameter lookup; readRequest and setCharacterEncoding reset it so the
     * next lookup parses again.
     */
    private MultiKeyContainer params;
    /**
     * Created by the first getWriter call of a request; finish flushes it before it closes the
     * output stream.
     */
    private PrintWriter writer;
    private Object requestWrapper;
    private JRunResponse responseWrapper;

    public ServletConnection(Metrics metrics, int inputMetricIndex, int outputMetricIndex) {
        this.metrics = metrics;
        this.bytesIn = inputMetricIndex;
    }

    /** The connection whose request this thread is serving. */
    public static ServletConnection getCurrent() {
        // ThreadLocal.get gives null on a thread that has never run readRequest.
        return (ServletConnection) current.get();
    }

    /** The standard reason phrase of an HTTP status, or the default. */
    public static String reason(int status, String defaultReason) {
        // A status without an entry gets the default: reason(418, "x") returns "x".
        String r = (String) REASONS.get(Integer.valueOf(status));
        return r != null ? r : defaultReason;
    }

    /** Forgets the last request and response and binds this connection to the current thread. */
    protected void readRequest() throws IOException {
        // The object serves every request of the connection, so all per-request state is cleared
        // before the next request is read.
        headersIn.clear();
        headersOut.clear();
        attributes.clear();
        cookies.clear();
        // Drops bytes and any mark that BodyStream saved, but keeps its current source.
        in.clear();
        status = SC_OK;
        reason = null;
        characterEncoding = null;
        params = null;
        writer = null;
        committed = false;
        // Must come last, so that getCurrent only returns a connection that has already been
        // cleared.
        current.set(this);
    }

    /** Sends the status and the headers (cookies included) through writeStatus and writeHeader. */
    protected void commitHeaders() throws IOException {
        // Cookies become ordinary Set-Cookie headers first, so the loop below writes them along
        // with the rest.
        cookies.addHeadersTo(headersOut);
        // An explicit reason from setStatus or sendError wins; otherwise the table phrase is used,
        // or "" for an unknown code, so 404 gives "Not Found" and 599 gives "".
        writeStatus(status, reason != null ? reason : reason(status, ""));
        // A name with several values is written as one header line per value.
        for (Enumeration e = headersOut.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String[] values = headersOut.getAll(name);
            for (int i = 0; i < values.length; i++) writeHeader(name, values[i]);
        }
        // Set only after every line is written, so if writeStatus or writeHeader throws, the
        // response still counts as uncommitted.
        committed = true;
    }

    public abstract void writeStatus(int status, String reason) throws IOException;

    public abstract void writeHeader(String name, String value) throws IOException;

    /** Drops what is left of the request body. */
    public abstract void closeInputStream() throws IOException;

    /** Tells the web server that the response is complete. */
    public abstract void close() throws IOException;

    /**
     * Ends the request: the response is closed (committing it if nothing did), the rest of the body is
     * dropped and the web server is told. A failure here means the connection is gone; its next read ends it.
     */
    public void finish() {
        // The writer is flushed first so that characters it buffered reach the output stream
        // before that stream closes. Any IOException is swallowed, and the remaining steps are
        // skipped.
        try {
            if (writer != null) writer.flush();
            getOutputStream().close();
            closeInputStream();
            close();
        } catch (IOException e) {
        }
    }

    // ---- request

    public void setInputStream(ServletInputStream source) {
        // The new source starts with no saved bytes or mark from the previous one.
        in.source = source;
        in.clear();
    }

    /** The body stream; the same object for the life of the connection, with mark/reset. */
    public ServletInputStream getIn() {
        return in;
    }

    public ServletInputStream getInputStream() {
        return in;
    }

    public BufferedReader getReader() throws IOException {
        String enc = getCharacterEncoding();
        // Each call wraps the same body stream in a new reader and falls back to
        // DEFAULT_CHARACTER_ENCODING when neither setCharacterEncoding nor the Content-Type
        // charset names one.
        return new BufferedReader(new InputStreamReader(in, enc == null ? JRunRequest.DEFAULT_CHARACTER_ENCODING : enc));
    }

    public int getContentLength() {
        // A missing header gives -1 through getIntHeader, and a non-numeric one such as "abc" is
        // caught here and also gives -1.
        try {
            return getIntHeader("Content-Length");
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getCharacterEncoding() {
        // An encoding set explicitly wins over the charset parameter of Content-Type, and with
        // neither the result is null.
        if (characterEncoding != null) return characterEncoding;
        String type = getContentType();
        return JRunRequest.isCharsetPresent(type) ? JRunRequest.getCharEncoding(type) : null;
    }

    public void setCharacterEncoding(String enc) {
        characterEncoding = enc;
        // Parameters already decoded with the old encoding are dropped, so the next lookup decodes
        // them again.
        params = null;
    }

    public long getDateHeader(String name) {
        String v = getHeader(name);
        if (v == null) return -1;
        // The first layout that parses wins; a value that no layout parses throws
        // IllegalArgumentException with the raw text, and a missing header returns -1.
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            try {
                return DATE_FORMATS[i].parseDate(v);
            } catch (ParseException e) {
            }
        }
        throw new IllegalArgumentException(v);
    }

    public int getIntHeader(String name) {
        String v = getHeader(name);
        // Surrounding spaces are trimmed, so " 42 " gives 42, but "4x" throws
        // NumberFormatException.
        return v == null ? -1 : Integer.parseInt(v.trim());
    }

    public Cookie[] getCookies() {
        return JRunCookieUtils.getCookies(getHeaders("Cookie"), null);
    }

    public Locale getLocale() {
        // Takes the first of getLocales, which is the platform default when the request has no
        // Accept-Language header.
        return (Locale) getLocales().nextElement();
    }

    public Enumeration getLocales() {
        AcceptLanguage langs = new AcceptLanguage(getHeaders("Accept-Language"));
        return langs.exists() ? langs.getLocales() : Collections.enumeration(Collections.singleton(Locale.getDefault()));
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        // Enumerates a copy of the names, so setting or removing attributes while iterating does
        // not disturb it.
        return Collections.enumeration(new ArrayList(attributes.keySet()));
    }

    public void setAttribute(String name, Object o) {
        // Setting null is treated as a removal.
        if (o == null) attributes.remove(name);
        else attributes.put(name, o);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /** Query-string parameters, then those of a form-encoded POST/PUT body (read with mark/reset). */
    private MultiKeyContainer params() {
        // Parsed once per request and cached; readRequest and setCharacterEncoding clear the
        // cache.
        if (params == null) {
            params = new MultiKeyContainer();
            // The query string is added first, so under a shared name its values come before those
            // of the body.
            params.addQueryString(getQueryString(), getCharacterEncoding());
            // Strips parameters from the type, so "application/x-www-form-urlencoded;
            // charset=UTF-8" still matches the form type.
            String type = StringUtils.stripParamsFromHeader(getContentType());
            int len = getContentLength();
            // The body is read only for POST or PUT with a positive Content-Length and a
            // form-encoded type, so a missing length (-1) skips it.
            if (("POST".equals(getMethod()) || "PUT".equals(getMethod())) && len > 0
                && "application/x-www-form-urlencoded".equalsIgnoreCase(type)) {
                byte[] body = new byte[len];
                try {
                    // The mark covers the whole declared body, so reset can return the stream to
                    // where it stood and the servlet can still read the body afterwards.
                    in.mark(len);
                    int n = 0, r;
                    while (n < len && (r = in.read(body, n, len - n)) > 0) n += r;
                    in.reset();
                    // ISO-8859-1 turns each byte into exactly one character, and the real encoding
                    // is passed on to addQueryString. On an IOException the body parameters are
                    // dropped but the query parameters stay.
                    params.addQueryString(new String(body, 0, n, "ISO-8859-1"), getCharacterEncoding());
                } catch (IOException e) {
                }
            }
        }
        return params;
    }

    public String getParameter(String name) {
        return (String) params().get(name);
    }

    public Enumeration getParameterNames() {
        return params().keys();
    }

    public String[] getParameterValues(String name) {
        return params().getAll(name);
    }

    public Map getParameterMap() {
        // A new map on each call, holding the value arrays that getParameterValues returns.
        HashMap map = new HashMap();
        for (Enumeration e = getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    public String getContextPath() {
        // The bare connection belongs to no web application, so the context path is empty and the
        // whole URI counts as the servlet path.
        return "";
    }

    public String getServletPath() {
        return getRequestURI();
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':')
            .append(getServerPort()).append(getRequestURI());
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public int getRemotePort() {
        return -1;
    }

    public String getLocalName() {
        return getServerName();
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return getServerPort();
    }

    // Users and sessions belong to web applications (ForwardRequest); the bare connection has none.

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public HttpSession getSession(boolean create) {
        return null;
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public Object getRequestWrapper() {
        return requestWrapper;
    }

    public void setRequestWrapper(Object wrapper) {
        requestWrapper = wrapper;
    }

    public JRunResponse getResponseWrapper() {
        return responseWrapper;
    }

    public void setResponseWrapper(JRunResponse wrapper) {
        responseWrapper = wrapper;
    }

    // ---- response

    public void setStatus(int sc) {
        setStatus(sc, null);
    }

    public void setStatus(int sc, String msg) {
        // Once the response is committed, both the status and the reason stay unchanged.
        if (!committed) {
            status = sc;
            reason = msg;
        }
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    public void sendError(int sc, String msg) throws IOException {
        // The buffered body is discarded and the output stream closed, which ends the response;
        // msg becomes the reason phrase that commitHeaders writes.
        if (committed) throw new IllegalStateException();
        resetBuffer();
        setStatus(sc, msg);
        getOutputStream().close();
    }

    public void sendRedirect(String location) throws IOException {
        if (committed) throw new IllegalStateException();
        resetBuffer();
        // Sends a 302 whose Location is exactly the string given, with no change to it.
        setStatus(SC_MOVED_TEMPORARILY);
        setHeader("Location", location);
        getOutputStream().close();
    }

    public boolean containsHeader(String name) {
        return headersOut.containsKey(name);
    }

    public void setHeader(String name, String value) {
        // Silently ignored after commit; a null value removes every value of the header.
        if (committed) return;
        if (value == null) headersOut.remove(name);
        else headersOut.put(name, value);
    }

    public void addHeader(String name, String value) {
        // Adds one more value beside any existing ones; null values and calls after commit are
        // ignored.
        if (!committed && value != null) headersOut.add(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, Integer.toString(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, Integer.toString(value));
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, DATE_FORMATS[0].formatDate(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, DATE_FORMATS[0].formatDate(date));
    }

    public void setContentLength(int len) {
        setIntHeader("Content-Length", len);
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public void setLocale(Locale locale) {
        // Uses the hyphen form of the locale, so en_US is sent as "en-US".
        setHeader("Content-Language", locale.toString().replace('_', '-'));
    }

    public void addCookie(Cookie cookie) {
        if (!committed) cookies.add(cookie);
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Clears status, reason, headers and cookies along with the buffer; the writer and the
     * committed flag stay as they are.
     */
    public void reset() {
        resetBuffer();
        headersOut.clear();
        cookies.clear();
        status = SC_OK;
        reason = null;
    }

    public PrintWriter getWriter() throws IOException {
        // Created once per request, and it always encodes with DEFAULT_CHARACTER_ENCODING.
        if (writer == null) writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), JRunRequest.DEFAULT_CHARACTER_ENCODING));
        return writer;
    }

    // URL rewriting needs a session, which only JRunResponse knows.

    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    /** The body as servlets read it: the current source, with mark/reset over what was read since the mark. */
    private static final class BodyStream extends ServletInputStream {
        /**
         * Replaced by setInputStream; every byte not replayed from the saved buffer is read from
         * it.
         */
        ServletInputStream source;
        private final byte[] one = new byte[1];
        /**
         * Bytes read since the mark: pos is the next one to replay, count is how many are held,
         * and limit is -1 when no mark is active.
         */
        private byte[] saved = new byte[0];
        private int pos, count, limit = -1;

        void clear() {
            pos = count = 0;
            limit = -1;
        }

        public int read() throws IOException {
            // The mask returns the byte as 0 to 255, so a byte of 0xFF does not look like end of
            // stream (-1).
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // Saved bytes are replayed before the source is read again.
            if (pos < count) {
                int n = Math.min(len, count - pos);
                System.arraycopy(saved, pos, b, off, n);
                pos += n;
                // Once all saved bytes are replayed and no mark is active, the buffer is emptied
                // so it can be reused.
                if (limit < 0 && pos == count) pos = count = 0;
                return n;
            }
            int n = source.read(b, off, len);
            if (n > 0 && limit >= 0) {
                // Reading past the mark's limit drops the mark and the saved bytes, so a later
                // reset throws "mark lost".
                if (count + n > limit) {
                    clear();
                } else {
                    if (count + n > saved.length) {
                        // Grows to at least what is needed and roughly doubles, but never past the
                        // limit: length 10, count 10, n 20 and limit 100 give max(30, min(100,
                        // 40)) = 40.
                        byte[] s = new byte[Math.max(count + n, Math.min(limit, 2 * saved.length + n))];
                        System.arraycopy(saved, 0, s, 0, count);
                        saved = s;
                    }
                    System.arraycopy(b, off, saved, count, n);
                    // pos moves to count, so bytes just read are saved for reset but are not
                    // replayed by the next read.
                    pos = count += n;
                }
            }
            return n;
        }

        public boolean markSupported() {
            return true;
        }

        public void mark(int readLimit) {
            // Unread saved bytes move to the front and stay readable: with pos 4 and count 10, six
            // bytes move and count becomes 6.
            System.arraycopy(saved, pos, saved, 0, count - pos);
            count -= pos;
            pos = 0;
            // The limit is never less than what is already saved, so in the example above mark(3)
            // gives a limit of 6.
            limit = Math.max(readLimit, count);
        }

        public void reset() throws IOException {
            if (limit < 0) throw new IOException("mark lost");
            // Replays from the first byte saved since the mark.
            pos = 0;
        }
    }
}
