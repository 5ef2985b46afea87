package jrun.jsp;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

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

    /** -1 for a missing resource. */
    static long lastModified(ServletContext ctx, String path)
    {
        try
        {
            URL u = ctx.getResource(path);
            if (u == null)
                return -1;
            if ("file".equals(u.getProtocol()))
                return new File(u.toURI()).lastModified();
            URLConnection c = u.openConnection();
            long t = c.getLastModified();
            if (c.getInputStream() != null)
                c.getInputStream().close();
            return t;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
