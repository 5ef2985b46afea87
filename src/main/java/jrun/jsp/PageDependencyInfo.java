package jrun.jsp;

import java.io.File;
import java.net.URL;

import javax.servlet.ServletContext;

/** The files a translation read (the page, its static includes, the JSTs it uses) and their times then. */
public class PageDependencyInfo implements java.io.Serializable
{
    private final String page;
    private final String[] includes;
    private final long[] times;

    public PageDependencyInfo(String page, String[] includes, long[] times)
    {
        this.page = page;
        this.includes = includes;
        this.times = times;
    }

    public boolean isStale(ServletContext ctx)
    {
        if (lastModified(ctx, page) != times[0])
            return true;
        for (int i = 0; i < includes.length; i++)
            if (lastModified(ctx, includes[i]) != times[i + 1])
                return true;
        return false;
    }

    /** -1 for a missing resource (the resources of a web application are file: URLs). */
    static long lastModified(ServletContext ctx, String path)
    {
        try
        {
            URL u = ctx.getResource(path);
            return u == null ? -1 : new File(u.toURI()).lastModified();
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
