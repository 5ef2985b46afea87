package jrun.servlet;

import javax.servlet.Servlet;

/** A loaded servlet of a web application, with the time its class was last checked. */
public class ServletHolder {
    public Servlet servlet;
    public String servletClassName;
    public long lastCheckTime;
}
