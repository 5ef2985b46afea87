package jrun.servlet.session;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.management.ObjectName;

import jrun.servlet.WebApplicationService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.util.RB;

/**
 * The session replication of this server (jrun.xml, with bindToJNDI, as "SessionReplicationService"): with a
 * cluster it is exported over loopback RMI and getPeers() holds its stubs on every server. A web app whose
 * jrun-web.xml turns replication on sends each changed session to the buddies' replicate, which puts it in the
 * same web app there; a restarted server asks a buddy to recoverSessions, which hands back the sessions of that
 * web app that the restarted server made or is a buddy of. With no cluster there are no peers and nothing is sent.
 */
public class SessionReplicationService extends ClusterableServiceAdapter implements SessionReplicationServiceRemote {
    public SessionReplicationService getSessionReplicationService() {
        return this;
    }

    public void replicate(MarshalledObject session, String webappName) throws RemoteException {
        SessionService sessions = sessionService(webappName);
        if (sessions == null) {
            getLogger().logDebug(RB.getString(this, "SessionReplicationService.NoWebApp", webappName));
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(((WebApplicationService) sessions.getWebApplication()).getWebappClassLoader());
            sessions.addSession((JRunSession) session.get());
        } catch (Exception e) {
            throw new RemoteException("replication to " + webappName, e);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    public Collection recoverSessions(String serverName, String webappName) throws RemoteException {
        ArrayList recovered = new ArrayList();
        SessionService sessions = sessionService(webappName);
        if (sessions != null) {
            String repId = ReplicationIdService.idOf(serverName);
            // not through getSessions(), which waits for a restore that may itself be asking this server
            for (Iterator i = new ArrayList(sessions.holders.values()).iterator(); i.hasNext();) {
                SessionHolder h = (SessionHolder) i.next();
                JRunSession s = heldBy(h.getSessionID(), repId) ? h.getSession() : null;
                if (s != null) recovered.add(s);
            }
        }
        return recovered;
    }

    // Whether the server of that replication id keeps the session: it made it (the id begins with its id) or
    // is one of its buddies ("TR" then the buddies' ids; none after it means every server).
    private static boolean heldBy(String sessionId, String repId) {
        if (sessionId.startsWith(repId)) return true;
        int tr = sessionId.indexOf("TR");
        if (tr < 0) return false;
        if (tr + 2 == sessionId.length()) return true;
        for (int i = tr + 2; i + repId.length() <= sessionId.length(); i += repId.length())
            if (sessionId.startsWith(repId, i)) return true;
        return false;
    }

    // The session service of the web app of that name while it runs here, else null.
    private SessionService sessionService(String webappName) throws RemoteException {
        try {
            ObjectName name = new ObjectName("ServletEngineService." + webappName, "service", "SessionService");
            if (!server.isRegistered(name)) return null;
            SessionService sessions = (SessionService) invokeMethod(name, "getSessionService", null, null);
            return sessions.getStatus() == 3 ? sessions : null;
        } catch (Exception e) {
            throw new RemoteException(webappName, e);
        }
    }
}
