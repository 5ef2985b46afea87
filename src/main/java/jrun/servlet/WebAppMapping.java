package jrun.servlet;

/**
 * The mapping of a web application's whole context path (which may start
 * with a virtual host, "/my.host/app") to the application.
 */
public class WebAppMapping extends ServletMapping {
    private WebApplicationService webapp;

    public void setWebApplication(WebApplicationService webapp) { this.webapp = webapp; }
    public WebApplicationService getWebApplication() { return webapp; }
}
