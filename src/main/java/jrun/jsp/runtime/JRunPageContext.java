/*
 * Holds the state of one JSP request: the servlet, request, response, optional session, a
 * page-scope attribute table and a stack of writers. initialize must run first. It builds the page
 * writer and puts the implicit objects into page scope. release flushes that writer and empties
 * the table and the stack. The attribute methods route each scope to the page table, request,
 * session or application. Session scope throws IllegalStateException when no session was made.
 * forward, include and handlePageException dispatch paths relative to the current page. pushBody
 * and popBody nest body writers and keep the OUT attribute in step.
 */
package jrun.jsp.runtime;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

import solberel.util.RB;

public class JRunPageContext extends PageContext
{
    private Servlet servlet;
    private ServletConfig config;
    private ServletContext application;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private HttpSession session;
    private String errorPageURL;
    private JRunJspWriter pageOut;
    private JspWriter out;
    /**
     * Writers saved by pushBody; the top one is what popBody restores. Both forward and release
     * empty it.
     */
    private final Stack outs = new Stack();
    /**
     * Page-scope table. Hashtable rejects null values, so setAttribute turns a null value into a
     * removal.
     */
    private final Hashtable attributes = new Hashtable();

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
        String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    {
        this.servlet = servlet;
        this.config = servlet.getServletConfig();
        this.application = config.getServletContext();
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
        this.errorPageURL = errorPageURL;
        // Without needsSession no session is created, and every session-scope call then goes
        // through session() and throws.
        if (needsSession)
            session = this.request.getSession(true);
        // out and pageOut start as the same writer. pushBody replaces only out, so pageOut stays
        // the bottom writer that forward clears and release flushes.
        out = pageOut = new JRunJspWriter(response, bufferSize, autoFlush);
        attributes.put(PAGE, servlet);
        attributes.put(REQUEST, request);
        attributes.put(RESPONSE, response);
        attributes.put(CONFIG, config);
        attributes.put(APPLICATION, application);
        attributes.put(PAGECONTEXT, this);
        attributes.put(OUT, out);
        if (session != null)
            attributes.put(SESSION, session);
    }

    /** Writes what is left in the page's buffer to the response's writer. */
    public void release()
    {
        try
        {
            // A flush failure is ignored so that the attributes and the writer stack are still
            // cleared.
            pageOut.flushBuffer();
        }
        catch (IOException e)
        {
        }
        attributes.clear();
        outs.clear();
    }

    public HttpSession getSession() { return session; }
    public Object getPage() { return servlet; }
    public ServletRequest getRequest() { return request; }
    public ServletResponse getResponse() { return response; }
    public ServletConfig getServletConfig() { return config; }
    public ServletContext getServletContext() { return application; }
    public JspWriter getOut() { return out; }
    public ExpressionEvaluator getExpressionEvaluator() { return null; }
    public VariableResolver getVariableResolver() { return null; }

    public Exception getException()
    {
        Throwable t = (Throwable) request.getAttribute(EXCEPTION);
        // The request attribute may hold any Throwable. One that is not an Exception, such as an
        // Error, is wrapped in a ServletException to fit the return type.
        return t == null || t instanceof Exception ? (Exception) t : new ServletException(t);
    }

    public void setAttribute(String name, Object value)
    {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        if (value == null)
        {
            removeAttribute(name, scope);
            return;
        }
        switch (scope)
        {
            case PAGE_SCOPE: attributes.put(name, value); break;
            case REQUEST_SCOPE: request.setAttribute(name, value); break;
            case SESSION_SCOPE: session().setAttribute(name, value); break;
            case APPLICATION_SCOPE: application.setAttribute(name, value); break;
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Object getAttribute(String name, int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE: return attributes.get(name);
            case REQUEST_SCOPE: return request.getAttribute(name);
            case SESSION_SCOPE: return session().getAttribute(name);
            case APPLICATION_SCOPE: return application.getAttribute(name);
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public Object findAttribute(String name)
    {
        int scope = getAttributesScope(name);
        // getAttributesScope returns 0 when the name is in no scope, so that case yields null
        // here.
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        // Walks the consecutive scope constants from PAGE_SCOPE to APPLICATION_SCOPE. It skips
        // session scope when there is no session, so that session() does not throw.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
            if (scope != SESSION_SCOPE || session != null)
                removeAttribute(name, scope);
    }

    public void removeAttribute(String name, int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE: attributes.remove(name); break;
            case REQUEST_SCOPE: request.removeAttribute(name); break;
            case SESSION_SCOPE: session().removeAttribute(name); break;
            case APPLICATION_SCOPE: application.removeAttribute(name); break;
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    public int getAttributesScope(String name)
    {
        // Searches page, request, session and application in that order, and the first non-null
        // value wins. A name set in both request and application reports REQUEST_SCOPE.
        if (attributes.get(name) != null)
            return PAGE_SCOPE;
        if (request.getAttribute(name) != null)
            return REQUEST_SCOPE;
        if (session != null && session.getAttribute(name) != null)
            return SESSION_SCOPE;
        return application.getAttribute(name) != null ? APPLICATION_SCOPE : 0;
    }

    public Enumeration getAttributeNamesInScope(int scope)
    {
        switch (scope)
        {
            case PAGE_SCOPE: return attributes.keys();
            case REQUEST_SCOPE: return request.getAttributeNames();
            case SESSION_SCOPE: return session().getAttributeNames();
            case APPLICATION_SCOPE: return application.getAttributeNames();
            default: throw new IllegalArgumentException("scope " + scope);
        }
    }

    private HttpSession session()
    {
        if (session == null)
            throw new IllegalStateException(RB.getString(this, "JRunPageContext.NoSession"));
        return session;
    }

    /** A path relative to the current page (the included one during an include). */
    private String resolve(String url)
    {
        if (url.startsWith("/"))
            return url;
        // During an include the container sets this attribute to the included servlet's path, so
        // relative URLs resolve against the included page. For example, "/a/b.jsp" with "c.jsp"
        // gives "/a/c.jsp".
        String page = (String) request.getAttribute("javax.servlet.include.servlet_path");
        if (page == null)
            page = request.getServletPath();
        return page.substring(0, page.lastIndexOf('/') + 1) + url;
    }

    private RequestDispatcher dispatcher(String url) throws IOException
    {
        RequestDispatcher rd = application.getRequestDispatcher(resolve(url));
        // A path the application cannot dispatch to is reported as a FileNotFoundException naming
        // the resolved path.
        if (rd == null)
            throw new java.io.FileNotFoundException(resolve(url));
        return rd;
    }

    public void forward(String url) throws ServletException, IOException
    {
        try
        {
            // Clearing fails once the buffer has been flushed. That failure is turned into
            // IllegalStateException, which handlePageException catches to fall back to an include.
            pageOut.clear();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
        // Any body writers still pushed are dropped, so the forwarded target writes through the
        // page writer.
        out = pageOut;
        outs.clear();
        dispatcher(url).forward(request, response);
    }

    public void include(String url) throws ServletException, IOException
    {
        include(url, true);
    }

    /** The target writes into the current out (getOutputStream is refused, as in the spec). */
    public void include(String url, boolean flush) throws ServletException, IOException
    {
        // A BodyContent is not flushed. The included output is captured into the body instead.
        if (flush && !(out instanceof BodyContent))
            out.flush();
        // The target's getWriter writes into the current out, including a pushed body.
        final PrintWriter pw = new PrintWriter(out);
        dispatcher(url).include(request, new HttpServletResponseWrapper(response)
        {
            public PrintWriter getWriter() { return pw; }
            public ServletOutputStream getOutputStream() { throw new IllegalStateException(); }
        });
        pw.flush();
        // PrintWriter swallows IOExceptions from out. checkError brings any write failure back as
        // an IOException.
        if (pw.checkError())
            throw new IOException("JSP buffer overflow");
    }

    public void handlePageException(Exception e) throws ServletException, IOException
    {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        // With no error page, the buffered output is discarded. t is rethrown as its own type
        // where the signature allows it, and is otherwise wrapped in a ServletException.
        if (errorPageURL == null || errorPageURL.length() == 0)
        {
            pageOut.clearBuffer();
            if (t instanceof IOException)
                throw (IOException) t;
            if (t instanceof ServletException)
                throw (ServletException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new ServletException(t);
        }
        // Sets the JSP exception attribute together with the servlet error attributes and status
        // 500, so the error page can read them.
        request.setAttribute(EXCEPTION, t);
        request.setAttribute("javax.servlet.error.exception", t);
        request.setAttribute("javax.servlet.error.exception_type", t.getClass());
        request.setAttribute("javax.servlet.error.message", t.getMessage());
        request.setAttribute("javax.servlet.error.request_uri", request.getRequestURI());
        request.setAttribute("javax.servlet.error.servlet_name", config.getServletName());
        request.setAttribute("javax.servlet.error.status_code", new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        try
        {
            // If output was already flushed, forward throws IllegalStateException. The error page
            // is then included after what was already sent.
            forward(errorPageURL);
        }
        catch (IllegalStateException e)
        {
            include(errorPageURL);
        }
    }

    public BodyContent pushBody()
    {
        outs.push(out);
        // The new writer encloses the current out. The cast below requires JRunJspWriter to be a
        // BodyContent.
        out = new JRunJspWriter(out);
        attributes.put(OUT, out);
        return (BodyContent) out;
    }

    public JspWriter popBody()
    {
        // Calling popBody more times than pushBody throws EmptyStackException from Stack.
        out = (JspWriter) outs.pop();
        attributes.put(OUT, out);
        return out;
    }

    /** A String attribute value as the given type (primitives through their wrappers, else valueOf or a PropertyEditor). */
    public static Object convert(String s, Class type)
    {
        if (type == String.class || type == Object.class)
            return s;
        // Maps a primitive to its wrapper by boxing the element of a one-element array. For
        // example, int.class becomes Integer.class.
        if (type.isPrimitive())
            type = Array.get(Array.newInstance(type, 1), 0).getClass();
        // Character has no valueOf(String), so the first char is used; an empty string gives '\0'.
        if (type == Character.class)
            return new Character(s.length() == 0 ? '\0' : s.charAt(0));
        try
        {
            // Calls the static valueOf(String); for example, Integer.valueOf("42") gives 42. A
            // missing method or an exception thrown inside valueOf falls through to a
            // PropertyEditor.
            return type.getMethod("valueOf", new Class[] {String.class}).invoke(null, new Object[] {s});
        }
        catch (Exception e)
        {
            PropertyEditor pe = PropertyEditorManager.findEditor(type);
            // With neither valueOf nor an editor, the value cannot be converted and
            // IllegalArgumentException is thrown.
            if (pe == null)
                throw new IllegalArgumentException(RB.getString(JRunPageContext.class, "JRunPageContext.CannotConvert", s, type.getName()));
            pe.setAsText(s);
            return pe.getValue();
        }
    }
}
