/*
 * Serves JSP pages through a JSPEngine shared per ServletContext. The first instance to initialise
 * for a context installs a default JspFactory if none is set. It then builds the engine from its
 * own init-params, records it in a static weak map and becomes the engine's owner; later instances
 * reuse that engine. Each request resolves the page path, has the engine translate the page if
 * needed, and forwards to the page's servlet. Only the owner removes the engine from the map and
 * destroys it.
 */
package jrun.jsp;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspFactory;

import jrun.jsp.runtime.JRunJspFactory;
import jrun.servlet.JRunServletContext;

import solberel.util.RB;

/**
 * Runs JSP pages: `*.jsp` and every jsp-file servlet. All JSPServlets of a web application
 * share one JSPEngine.
 */
public class JSPServlet extends GenericServlet
{
    /**
     * Weak keys let a context's entry go once nothing else reaches the context.
     */
    private static final Map engines = new WeakHashMap();
    private JSPEngine engine;
    private boolean owner;

    public void init() throws ServletException
    {
        // Locking on the JspFactory class keeps two concurrent first initialisations from both
        // installing a factory.
        synchronized (JspFactory.class)
        {
            if (JspFactory.getDefaultFactory() == null)
                JspFactory.setDefaultFactory(new JRunJspFactory());
        }
        ServletContext ctx = getServletContext();
        synchronized (engines)
        {
            engine = (JSPEngine) engines.get(ctx);
            // A later servlet reuses the engine and returns here, so it neither runs engine.init
            // again nor becomes owner.
            if (engine != null)
                return;
            String root = ctx instanceof JRunServletContext
                ? ((JRunServletContext) ctx).getWebApplication().getWebAppRoot() : ctx.getRealPath("/");
            engine = new JSPEngine(ctx, root);
            engine.setKeepGenerated(option("keepGenerated", engine.isKeepGenerated()));
            engine.setTranslationDisabled(option("translationDisabled", false));
            engine.setCacheTags(option("cacheTags", engine.isCacheTags()));
            engine.setImmediateRelease(option("immediateRelease", engine.isImmediateRelease()));
            engines.put(ctx, engine);
            owner = true;
        }
        try
        {
            engine.init();
        }
        catch (ServletException e)
        {
            // A failed engine init is logged rather than rethrown, so the servlet still comes into
            // service.
            log(RB.getString(this, "JSPServlet.PreloadFailed"), e);
        }
    }

    /** An engine option from this servlet's init-params; the engine's own value when none is given. */
    private boolean option(String name, boolean value)
    {
        String param = getInitParameter(name);
        return param == null ? value : Boolean.valueOf(param).booleanValue();
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        HttpServletRequest req = (HttpServletRequest) request;
        // A path set in this request attribute wins and is removed, so it applies to this dispatch
        // only. Otherwise an include's servlet path is used, and failing that the request's own
        // servlet path.
        String path = (String) req.getAttribute("jrun.servlet.jsp.path");
        if (path != null)
            req.removeAttribute("jrun.servlet.jsp.path");
        else if ((path = (String) req.getAttribute("javax.servlet.include.servlet_path")) == null)
            path = req.getServletPath();
        engine.translateJSP(path);
        engine.getServlet(getServletName(), path).service(request, response);
    }

    public void destroy()
    {
        if (!owner)
            return;
        synchronized (engines)
        {
            engines.remove(getServletContext());
        }
        engine.destroy();
    }
}
