package jrun.servlet;

import javax.servlet.Servlet;

public class ServletHolder {
    public Servlet servlet;
    public String servletClassName;
    public long lastCheckTime;
    public ServletHolder() { }
}
