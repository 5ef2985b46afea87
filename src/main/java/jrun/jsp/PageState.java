package jrun.jsp;

import javax.servlet.Servlet;

/** What the engine knows of one page (or JST): its class, dependencies and loaded instance. */
public class PageState
{
    public String className;
    public String pagePath;
    public PageDependencyInfo pdi;
    public Servlet servlet;
    public long lastReloadCheck;
    /** The time of the class file the servlet was loaded from. */
    public long classTime;

    public PageState(String className, String pagePath)
    {
        this.className = className;
        this.pagePath = pagePath;
        // The first reload check is measured from when this state was made, not from zero.
        this.lastReloadCheck = System.currentTimeMillis();
    }
}
