package jrun.jsp;

import javax.servlet.Servlet;

public class PageState {
    public String className;
    public String pagePath;
    public PageDependencyInfo pdi;
    public Servlet servlet;
    public long lastReloadCheck;
    public PageState(String className, String pagePath) { }
    public PageState() {}
}
