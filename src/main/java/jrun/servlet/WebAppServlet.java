/*
 * Lets a servlet be handed the WebApplication it runs in.
 */
package jrun.servlet;

public interface WebAppServlet {
    void setWebApplication(WebApplication webapp);
}
