/*
 * Routes each request of a connection to a registered web application and ends the request.
 * dispatch asks getWebAppMapping for the mapping that best matches the URI and host, then invokes
 * that application's dispatcher; a failure is logged and turned into a 500 when still possible,
 * and finish always runs. Mappings are added, replaced and removed under the engine's lock, which
 * every read of the list also takes. Services such as the users and session replication are looked
 * up through the owning ServletEngineService, and file types come from a fixed extension table.
 */
package jrun.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectInstance;
import javax.servlet.http.HttpServletResponse;

import jrun.servlet.security.ServletUsers;
import jrun.servlet.session.ReplicationIdService;
import jrun.servlet.session.SessionReplicationService;

/**
 * The servlet engine of a server: routes each request of a connector to the
 * web application whose context path is the longest prefix of its URI.
 */
public class ServletEngine {
    /**
     * Extension and type alternate in pairs, with each extension at an even index followed by its
     * type.
     */
    private static final String[] MIME_TYPES = {
        "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
        "js", "application/x-javascript", "xml", "text/xml", "gif", "image/gif",
        "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "ico", "image/x-icon",
        "pdf", "application/pdf", "zip", "application/zip", "jar", "application/java-archive",
        "class", "application/octet-stream", "wml", "text/vnd.wap.wml"
    };
    private static final Map mimeTypes = new HashMap();
    static {
        // Steps by two so that each extension is paired with the entry after it.
        for (int i = 0; i < MIME_TYPES.length; i += 2)
            mimeTypes.put(MIME_TYPES[i], MIME_TYPES[i + 1]);
    }

    private final ServletEngineService service;
    /**
     * Among candidates with equal scores, the one earlier in this list wins.
     */
    private final List webAppMappings = new ArrayList();
    private ServletUsers servletUsers;
    private final ReplicationIdService replicationIdService = new ReplicationIdService();

    public ServletEngine(ServletEngineService service) {
        this.service = service;
    }

    /** The ServletUsers of the ServletUsersService, where the logins are written. */
    public synchronized ServletUsers getServletUsers() {
        // Looked up once and cached; a failed lookup throws IllegalStateException and caches
        // nothing, so the next call tries again.
        if (servletUsers == null) {
            try {
                ObjectInstance oi = service.findObjectInstance("ServletUsersService", true);
                servletUsers = (ServletUsers) service.invokeMethod(oi.getObjectName(), "getServletUsers", null, null);
            } catch (Exception ex) {
                throw new IllegalStateException(ex.toString());
            }
        }
        return servletUsers;
    }

    public ReplicationIdService getReplicationIdService() {
        return replicationIdService;
    }

    /** The jrun.xml SessionReplicationService; throws when the server has none. */
    public SessionReplicationService getSessionReplicationService() throws Exception {
        // Looked up on every call, with no caching.
        ObjectInstance oi = service.findObjectInstance("SessionReplicationService", true);
        return (SessionReplicationService) service.invokeMethod(oi.getObjectName(), "getSessionReplicationService", null, null);
    }

    /** Registers a web application, replacing the one with the same whole context path. */
    public synchronized void setWebAppMapping(WebAppMapping mapping) {
        // Removes every mapping with an equal path before appending, so the new mapping ends up
        // last.
        for (Iterator i = webAppMappings.iterator(); i.hasNext();)
            if (((WebAppMapping) i.next()).getPath().equals(mapping.getPath()))
                i.remove();
        webAppMappings.add(mapping);
    }

    synchronized void removeWebApplication(Object webapp) {
        // Compared by identity, so every mapping of that application object is removed.
        for (Iterator i = webAppMappings.iterator(); i.hasNext();)
            if (((WebAppMapping) i.next()).getWebApplication() == webapp)
                i.remove();
    }

    /**
     * The running web application whose context path is the longest prefix of
     * the URI on a "/" boundary; one for this host wins over a host-less one.
     */
    synchronized WebAppMapping getWebAppMapping(String uri, String host) {
        WebAppMapping best = null;
        int bestLength = -1;
        for (Iterator i = webAppMappings.iterator(); i.hasNext();) {
            WebAppMapping m = (WebAppMapping) i.next();
            WebApplicationService app = m.getWebApplication();
            String ctx = app.getContextPath();
            // Skips applications whose status is not 3, and any context that is not a prefix of
            // the URI ending at a "/" boundary: "/app" matches "/app" and "/app/x" but not
            // "/apps". The empty root context matches every URI that starts with "/".
            if (app.getStatus() != 3 || !uri.startsWith(ctx)
                || (uri.length() > ctx.length() && uri.charAt(ctx.length()) != '/'))
                continue;
            // The host is compared without regard to case, and a mapping with no host matches
            // every host.
            if (m.getHost() != null && !m.getHost().equalsIgnoreCase(host))
                continue;
            // Doubling the length and adding 1 for a host means a host only breaks ties between
            // equal context lengths: "/app" scores 8 without a host and 9 with one, and "/app/x"
            // scores 12.
            int length = ctx.length() * 2 + (m.getHost() != null ? 1 : 0);
            if (length > bestLength) {
                best = m;
                bestLength = length;
            }
        }
        return best;
    }

    public String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        // Uses the text after the last dot, lower-cased, so "a.HTML" gives "text/html". A name
        // with no dot, or with an unknown extension, gives null.
        return dot < 0 ? null : (String) mimeTypes.get(name.substring(dot + 1).toLowerCase());
    }

    /** Serves the request of a connection and ends it; throws nothing. */
    public void dispatch(ServletConnection connection) {
        try {
            String uri = connection.getRequestURI();
            WebAppMapping m = getWebAppMapping(uri, connection.getServerName());
            // A URI that no running application claims gets a plain 404.
            if (m == null)
                connection.sendError(HttpServletResponse.SC_NOT_FOUND);
            else
                m.getWebApplication().getDispatcher(uri, connection.getQueryString()).invoke(connection);
        } catch (Throwable t) {
            // Any Throwable is logged, and a 500 is sent only if the response is not yet
            // committed, because sendError throws once it is.
            service.getLogger().logError(t);
            try {
                if (!connection.isCommitted())
                    connection.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ex) {
                // the connection is gone
            }
        } finally {
            // Runs on every path, and finish itself swallows IOExceptions, so dispatch never
            // throws.
            connection.finish();
        }
    }

    /** Every servlet mapping of every web application, under its whole context path. */
    public synchronized Collection getExpandedMappings() {
        // Builds new ServletMapping objects, so the applications' own mappings are not changed.
        List list = new ArrayList();
        for (Iterator i = webAppMappings.iterator(); i.hasNext();) {
            WebAppMapping m = (WebAppMapping) i.next();
            for (Iterator j = m.getWebApplication().getServletMappings().iterator(); j.hasNext();) {
                ServletMapping sm = (ServletMapping) j.next();
                ServletMapping expanded = new ServletMapping();
                expanded.setPath(m.getPath() + (sm.getPath().startsWith("/") ? "" : "/") + sm.getPath());
                expanded.setName(sm.getName());
                expanded.setTarget(sm.getTarget());
                list.add(expanded);
            }
        }
        return list;
    }
}
