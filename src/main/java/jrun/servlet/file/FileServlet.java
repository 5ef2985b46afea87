/*
 * Serves a web application's static resources over HTTP, resolving the request path through the
 * servlet context and copying the resource's bytes to the response. init reads the browseDirs flag
 * and the declared welcome files, and service uses both for a resource that yields no input
 * stream: it redirects to the trailing-slash URL, tries each welcome file through a filtered
 * dispatcher, and otherwise writes a listing through processDirectory and format or answers 403.
 * Byte buffers, char buffers and date formatters are kept in Stack fields and reused across
 * requests. If-Modified-Since requests for unchanged files get 304.
 */
package jrun.servlet.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.jsp.Utils;
import jrun.servlet.JRunServletConfig;
import jrun.servlet.JRunServletContext;
import jrun.servlet.ServletConnection;
import jrun.servlet.WebApplication;
import jrun.servlet.jrpp.ProxyEndpoint;
import jrun.servlet.metadata.WelcomeFileListMetaData;

import solberel.resource.ResourceByteArrayInputStream;
import solberel.util.RB;

public class FileServlet extends GenericServlet implements Servlet {
    /**
     * Width of the right-aligned size column in listings; a size of 1234 gets 11 pad spaces before
     * it.
     */
    public final static int MAX_LENGTH = 15;
    /**
     * Filled with 256 spaces in init; getPad slices it, so a pad never exceeds 255 characters.
     */
    private char[] spaces;
    /**
     * Pool of date formatters: getFormatter pops one or builds a new one when the pool is empty,
     * and format pushes it back when its listing is done.
     */
    private Stack/*SimpleDateFormat*/ formatters = new Stack();

    private WebApplication webapp;
    private List welcomeFiles;
    /**
     * Defaults to true, so directory listings are allowed unless an init parameter turns them off.
     */
    private boolean browseDirs = true;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        spaces = new char[256];
        for (int i=0; i < spaces.length; i++) {
            spaces[i] = ' ';
        }
        // "browseDirs" takes precedence; "browseDir" is read only when the first is absent.
        String browseDirsStr = config.getInitParameter("browseDirs");
        if (browseDirsStr == null)
            browseDirsStr = config.getInitParameter("browseDir");
        if (browseDirsStr != null && !browseDirsStr.equals("")) {
            // An empty value keeps the default; any non-empty value other than "true" in any
            // letter case disables listings.
            browseDirs = new Boolean(browseDirsStr).booleanValue();
        }

        /* This function should initialize the welcome files for a web application.
         * The search order will be the order in which the app developer
         * declared the filenames in the web.xml file, which is preserved
         * by simply adding them to the ArrayList in that order.
        */
        if (config instanceof JRunServletConfig) {
            // Only a JRunServletConfig carries the web application, so under another config webapp
            // and welcomeFiles stay null and the logging and welcome-file steps are skipped.
            webapp = ((JRunServletConfig)config).getWebApplication();
            WelcomeFileListMetaData wfmd = webapp.getWebAppMetaData().getWelcomeFileList();
            if (wfmd != null) {
                for (Iterator i = wfmd.getWelcomeFiles(); i.hasNext(); ) {
                    String welcomeFile = (String) i.next();
                    // The list is created lazily, so it stays null when no welcome files are
                    // declared, which service tests for.
                    if (welcomeFiles == null) {
                        welcomeFiles = new ArrayList();
                    }
                    welcomeFiles.add(welcomeFile);
                }
            }
        }
    }

    /**
     * Serves a static resource, answers If-Modified-Since with 304,
     * and for directories tries the welcome files before listing.
     * @param request
     * @param response
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void service( ServletRequest request, ServletResponse response )
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        // Get passed path
        String method = req.getMethod().toLowerCase();
        // GET and POST are served the same way; HEAD continues along the same path with the
        // response wrapped in NoBodyResponse, and every other method gets 501.
        if ((!"get".equals(method)) && (!"post".equals(method))) {
            if (!"head".equals(method)) {
                res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                return;
            } else {
                res = new NoBodyResponse(res);
            }
        }

        // Inside an include, the include attributes describe the included target rather than the
        // outer request, so the path is built from them; servlet path "/docs" and path info
        // "/a.txt" give "/docs/a.txt".
        String path = (String) req.getAttribute("javax.servlet.include.request_uri");
        if (path != null) {
            String pi = (String) req.getAttribute("javax.servlet.include.path_info");
            path = new StringBuffer().append((String) req.getAttribute("javax.servlet.include.servlet_path"))
                    .append(pi == null ? "" : pi).toString();
        } else {
            String pi = req.getPathInfo();
            path = new StringBuffer().append(req.getServletPath())
                    .append(pi == null ? "" : pi).toString();
        }
        // getResource needs an absolute path; an empty servlet path with no path info gives "" and
        // is rejected with 400.
        if (path == null || path.length() == 0 || path.charAt(0) != '/') {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Check resources
        URL url = null;
        try {
            // A canonicalization or lookup failure is logged when a web application is known and
            // answered with 400.
            url = getServletContext().getResource(Utils.canonicalizeURI(path));
        }
        catch (Exception ex) {
            if (webapp != null)
                webapp.getLogger().logError(path, ex);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if (url != null) {
            URLConnection urlc = url.openConnection();

            // Handle the mime type
            String contentType = getServletContext().getMimeType(path);
                res.setContentType(contentType);

            // Use the error message if one has been set.
            Integer statusCodeInt = (Integer)
                    req.getAttribute("javax.servlet.error.status_code");
            int statusCode = -1;
            if (statusCodeInt != null) {
                statusCode = statusCodeInt.intValue();
            }


            long modifiedSince = -1L;
            try {
                // getDateHeader returns -1 when the header is absent; an unparsable header is
                // logged and also leaves -1, so the request is treated as unconditional.
                modifiedSince = req.getDateHeader(IF_MODIFIED_SINCE);
            } catch (IllegalArgumentException iae) {
                if (webapp != null)
                    webapp.getLogger().logWarning(RB.getString(this, "FileServlet.DateHeaderParseError"), iae);
            }
            // If Modified Since check
            String lastChar = path.substring(path.length() - 1);
            // The check is skipped for paths ending in a slash or backslash, which name
            // directories.
            if (modifiedSince>=0 && statusCode == -1 && "\\/".indexOf(lastChar) == -1) { // header dates have whole-second precision
                long resourceModified = urlc.getLastModified();
                // A last-modified time of 10,500 ms becomes 10,000, which passes against an
                // If-Modified-Since of 10,000; a time of 0, meaning unknown, never yields 304.
                resourceModified -= resourceModified % 1000;
                if (resourceModified > 0 && resourceModified<=modifiedSince) {
                    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            }

            // Get resource input stream
            InputStream is = urlc.getInputStream();

            // A null stream is taken to mean a directory, handled in the else branch.
            if (is != null) {
                boolean beAWebServer = true;
                // Can't use a "global" test here, because there might be a webserver in front.
                if (ServletConnection.getCurrent() instanceof ProxyEndpoint) {
                    String userAgent = req.getHeader("User-Agent");
                    if (userAgent != null) {
                        beAWebServer = userAgent.indexOf("; MSIE")==-1;
                        beAWebServer = beAWebServer && userAgent.indexOf("; Win32")==-1;
                    }
                }
                int contentLen = urlc.getContentLength();
                if (beAWebServer) {
                    // Set last modified and content length
                    if (req.getAttribute("javax.servlet.error.status_code") == null) {
                        res.setDateHeader(LAST_MODIFIED, urlc.getLastModified());
                    }
                    // getContentLength returns -1 when unknown; then no header is sent and the
                    // copy reads to end of stream.
                    if (contentLen >= 0)
                        res.setHeader(CONTENT_LENGTH, Long.toString(contentLen));
                }

                try {
                    // getOutputStream throws IllegalStateException if a writer was already
                    // obtained, for example by an including page; the stream is still unread
                    // because the exception comes before pipeData runs, so text types are copied
                    // through the writer instead and other types rethrow.
                    pipeData(is, res.getOutputStream(), contentLen);
                } catch (IllegalStateException ise) {
                    if (contentType == null || (!contentType.startsWith("text"))) {
                        throw ise;
                    } else {
                        // Bytes are decoded with the platform default charset before being
                        // written.
                        pipeData(is, res.getWriter(), contentLen);
                    }
                } finally {
                    is.close();
                }
            } else {
                // forces a slash at the end so that we do not have to do that crazy
                // resolving in the browser
                if (!path.endsWith("/")) {
                    // Redirecting to the slash form makes relative links in a welcome page or
                    // listing resolve inside the directory; the context path is prepended because
                    // path excludes it.
                    res.sendRedirect(new StringBuffer().append(req.getContextPath()).append(path).append("/").toString());
                    return;
                }

                /**
                 * handle the case where we have a directory:
                 * if there is a "welcome file" forward to it if not go on
                 */
                if (welcomeFiles != null) {
                    ServletContext ctx = getServletConfig().getServletContext();
                    for (int i=0; i<welcomeFiles.size(); i++) {
                        // Blank names and names ending in a slash or backslash are skipped, so
                        // only file names are tried; path "/docs/" and "index.html" give
                        // "/docs/index.html".
                        String name = ((String) welcomeFiles.get(i)).trim();
                        if (name.length()==0) continue;
                        if (name.endsWith("/") || name.endsWith("\\"))
                            continue;

                        String welcomeFile = new StringBuffer(path).append(name).toString();
                        if (!welcomeFile.startsWith("/")) welcomeFile += "/";
                        RequestDispatcher rd;
                        // we check if the filtered dispatcher isn't null 
                        // that way we don't end up in a 404 loop
                        rd = ((JRunServletContext) ctx).getWebApplication().getFilteredDispatcher(welcomeFile);
                        if (rd != null) {
                            try {
                                rd.forward(req, res);
                                return;
                            }
                            catch (FileNotFoundException fnf) {
                                /* Keep going - the welcome file was missing
                                */
                            }
                            catch (ServletException se) {
                                // Something went wrong with the welcome file...
                                throw se;
                            }
                            catch (IOException ex) {
                                throw ex;
                            }
                        }

                        // Clears whatever a failed forward left in the buffer before the next
                        // candidate or the listing; reset throws IllegalStateException if the
                        // response is already committed.
                        res.reset();
                    }
                }

                // Reached when no welcome file forwarded; with listings disabled the directory is
                // refused with 403.
                if (!browseDirs) {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                else {
                    processDirectory(res, path);
                }
            }
            return;
        }

        // The exception carries the context path plus request path, for example
        // "/app/missing.txt".
        throw new FileNotFoundException(new StringBuffer().append(req.getContextPath()).append(path).toString());
    }

    private void processDirectory(HttpServletResponse res, String path) throws IOException {
        // The listing is declared as UTF-8 HTML; the resource paths come straight from the servlet
        // context, and format sorts and trims them.
        Set s = getServletContext().getResourcePaths(path);
        res.setContentType("text/html; charset=utf-8");
        format(path, s, res.getWriter());
    }

    /**
     * Copies characters until end of stream or until exactly size characters have been written; a
     * size of -1 never matches, so the loop runs to end of stream. The reader is closed here, and
     * the size passed in is returned rather than the count read.
     */
    private int pipeData(InputStream is, Writer out, int size)
            throws IOException {
        char[] buf = getCharPipeBuffer();
        InputStreamReader isr = new InputStreamReader(is);
        try {
            long numRead = 0;
            do {
                int len = isr.read(buf);
                if (len == -1) break;
                out.write(buf, 0, len);
                numRead += len;
            } while (numRead != size);
        } finally {
            isr.close();
        }
        // The buffer goes back to the pool only when copying finishes; after an exception it is
        // dropped and a later call allocates a new one.
        putCharPipeBuffer(buf);
        return size;
    }

    private int pipeData(InputStream is, OutputStream out, int contentLength)
            throws IOException {
        int size = contentLength;
        // A ResourceByteArrayInputStream already holds its bytes, so the whole array is written in
        // one call and its length returned, ignoring contentLength; other streams are copied
        // through a pooled 8096-byte buffer, stopping at end of stream or after exactly
        // contentLength bytes.
        if (!(is instanceof ResourceByteArrayInputStream)) {
            byte[] buf = getBytePipeBuffer();
            long numRead = 0;
            do {
                int len = is.read(buf);
                if (len == -1) break;
                out.write(buf, 0, len);
                numRead += len;
            } while (numRead != size);
            putBytePipeBuffer(buf);
            return size;
        } else {
            byte[] buf = ((ResourceByteArrayInputStream) is).getByteArray();
            size = buf.length;
            out.write(buf, 0, size);
            return size;
        }
    }

    /**
     * Pools of copy buffers shared by all requests to this servlet instance; pop on an empty pool
     * throws, which is caught so a fresh buffer is allocated.
     */
    private Stack pipeByteBufferCache = new Stack();
    private byte[] getBytePipeBuffer() {
        byte[] buf = null;
        try {
            buf = (byte[]) pipeByteBufferCache.pop();
        } catch (Exception ex) {
        } // empty cache, allocate a new buffer
        if (buf == null)
            buf = new byte[8096];
        return buf;
    }
    private void putBytePipeBuffer(byte[] buf) {
        pipeByteBufferCache.push(buf);
    }

    private Stack pipeCharBufferCache = new Stack();
    private char[] getCharPipeBuffer() {
        char[] buf = null;
        try {
            buf = (char[]) pipeCharBufferCache.pop();
        } catch (Exception ex) {
        } // empty cache, allocate a new buffer
        if (buf == null)
            buf = new char[8096];
        return buf;
    }
    private void putCharPipeBuffer(char[] buf) {
        pipeCharBufferCache.push(buf);
    }

    /**
     * Writes an HTML directory listing of the given resource paths.
     */
    public void format(String path, Set set, PrintWriter out)
            throws IOException
    {
        // Taken from the pool for this listing and pushed back after the last row.
        SimpleDateFormat formatter = getFormatter();

        out.print("<html>\r\n");
        out.print("<head>\r\n");
        out.print("<title>");
        // The path is HTML-escaped before it goes into the localized title and heading strings.
        out.print(RB.getString(this, "FileServlet.Title", escape(path) ));
        out.print("</title>");
        out.print("</head>");
        out.print("<body bgcolor=\"#ffffff\">\r\n");
        out.print("<h1>");
        out.print(RB.getString(this, "FileServlet.Heading", escape(path) ));
        out.print("</h1>");
        out.print("<br><hr><pre>");

        SortedSet sortedSet = null;
        // Put the files in sorted order.
        if (!(set instanceof SortedSet)) {
            sortedSet = new TreeSet();
        }

        // Calculate the size of the largest filename
        // to properly leave spaces between name and date.
        int longest = 0;
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            if (sortedSet != null) {
                sortedSet.add(name);
            }
            if (name.length() > longest) {
                longest = name.length();
            }
        }
        // Ok set a variable to the SortedSet, either the one we created or
        // the one we were given.
        if (sortedSet != null) {
            set = sortedSet;
        }
        // Prefix for the relative links: empty for a directory path,
        // otherwise its last segment.
        if (path.endsWith("/")) {
            path = "";
        } else {
            int i = path.lastIndexOf('/');
            if (i != -1) {
                path = path.substring(i + 1);
            }
        }
        
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            String lowername = name.toLowerCase();
            // The WEB-INF entry is hidden in any letter case, with or without leading or trailing
            // slashes.
            if (lowername.equals("web-inf") || lowername.equals("web-inf/") || lowername.equals("/web-inf") || lowername.equals("/web-inf/")) {
                continue;
            }

            URLConnection urlc = null;
            try {
                // A lookup failure leaves urlc null, so the row shows size 0 and no date.
                urlc = getServletContext().getResource(name).openConnection();
            }
            catch (Exception ex) {}

            int slash = name.lastIndexOf('/');
            // For a directory the trailing slash is kept in the name: "/docs/img/" is searched as
            // "/docs/im", the slash is found at 5, and the name becomes "img/".
            if (name.endsWith("/")) {
                slash = name.substring(0, name.length()-2).lastIndexOf('/');
            }
            name = name.substring(slash + 1);

            StringBuffer href = new StringBuffer(path.length() + name.length() + 3);
            if (path.length() > 0) {
                href.append(path).append('/');
            }
            href.append(name);

            out.print("<a href=\"");
            out.print(escape(href.toString()));
            out.print("\">");
            out.print(escape(name));
            out.print("</a>");
            // Padding after the link makes every size column start at the same offset.
            out.print(getPad(longest - name.length()));
            int len = 0;
            if (urlc != null) {
                len = urlc.getContentLength();
            }
            String length;
            // A length of -1 marks an entry of unknown size such as a directory; "dir" shows three
            // visible characters, hence a pad of MAX_LENGTH minus 3.
            if (len == -1) {
                // we don't know how long a dir entry is
                // so we insert a <i>dir</i> in its place.
                length = new StringBuffer(getPad(MAX_LENGTH - 3)).append("<i>dir</i>").toString();
            } else {
                length = String.valueOf(len);
                length = new StringBuffer(getPad(MAX_LENGTH-length.length())).append(length).toString();
            }
            out.print(length);
            long time = -1;
            if (urlc != null) {
                time = urlc.getLastModified();
            }
            // getLastModified returns 0 when unknown, which still prints; only a missing
            // connection leaves -1 and omits the date.
            if (time >= 0) {
                out.print("   ");
                out.print(formatter.format(new Date(time)));
            }
            out.print("\r\n");
        }
        putFormatter(formatter);
        out.print("</pre>");
        out.print("<hr>");
        out.print("</html>");
    }

    private static String escape(String s) {
        // The ampersand is replaced first so entities produced by the later replacements are not
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected String getPad(int n) {
        // Zero or negative widths give an empty pad; widths of 256 or more are cut to 255.
        if (n <= 0) return "";
        if (n >= spaces.length) n = spaces.length - 1;
        return new String(spaces, 0, n);
    }

    protected SimpleDateFormat getFormatter() {
        SimpleDateFormat f = null;
        try {
            // Stack.pop throws EmptyStackException on an empty pool, which is the case that builds
            // a formatter showing month, day, two-digit year and 12-hour time with an AM/PM
            // marker.
            f = (SimpleDateFormat) formatters.pop();
        } catch (Exception ex) {
            // Go US style.
            f = new SimpleDateFormat("MM/dd/yy hh:mm a");
        }
        return f;
    }

    protected void putFormatter(SimpleDateFormat f) {
        formatters.push(f);
    }

    /**
     * Header names used by service for the conditional check and for the headers it sets.
     */
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String CONTENT_LENGTH = "Content-Length";
}
