/*
 * Declares the view of a web application that servlet, session, security and JSP code use, with
 * accessors for its identity, logging, metadata, services, request dispatchers, session listeners
 * and reload policy. It holds no state itself, and every implementing class must supply all of it.
 */
package jrun.servlet;

import java.util.Vector;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.session.Session;
import solberel.logger.Logger;

/** A web application as the servlet, session, security and JSP code see it. */
public interface WebApplication {
    String getName();
    String getServerName();
    Logger getLogger();
    WebAppMetaData getWebAppMetaData();
    String getWebAppRoot();
    ServletContext getServletContext();
    ServletEngine getServletEngine();
    Session getSessionService();
    RequestDispatcher getRequestDispatcher(String path);
    RequestDispatcher getFilteredDispatcher(String path);
    Vector getHttpSessionListeners();
    Vector getHttpSessionAttributeListeners();
    void addListener(Object listener);
    Boolean getReload();
    long getServletCheckInterval();
}
