/*
 * Manages the HTTP sessions of one web application. start() reads session, cookie, persistence and
 * replication settings from the parent web application's metadata, loads a storage provider by
 * class name, and looks up the session id generator and the optional metrics service. Live
 * sessions sit in the holders table keyed by id, each wrapped in a SessionHolder; createSession,
 * addSession and restoreSession add entries and invalidateSession removes them. When swapping is
 * on, an LRU table tracks resident sessions, and run() periodically serializes the least recently
 * used ones to storage. stop() saves sessions plus an id list, the first setClassLoader call reads
 * them back and may pull copies from replication peers, and the request helpers find ids in URLs,
 * parameters and cookies.
 */
package jrun.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.naming.NamingService;
import jrun.servlet.WebApplication;
import jrun.servlet.metadata.SessionConfigMetaData;
import jrun.servlet.metadata.jrunweb.CookieConfigMetaData;
import jrun.servlet.metadata.jrunweb.InitParamMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.ReplicationConfigMetaData;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.JRun;
import solberel.metrics.Metrics;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Trace;

/**
 * Session Scope manager.
 */
public class SessionService extends ConfigurableServicePartition
    implements Session, Runnable
{

    /**
     * Metric names registered in start(); the first counts all sessions, the second only those
     * resident in memory.
     */
    public static final String SESSION_COUNT = "sessions";
    public static final String SESSION_IM_COUNT = "sessionsInMem";

    /**
     * Default timeout of 1800 seconds; start() replaces it with the deployment descriptor's
     * timeout, given in minutes, times 60.
     */
    private int maxInactiveIntervalSeconds = 60*30;
    /**
     * A negative value makes getCookie skip setMaxAge, leaving the cookie's default lifetime in
     * place.
     */
    private int cookieMaxAge = -1;
    private boolean cookieSecure = false;
    private boolean cookieActive = true;
    /**
     * Null or empty means getCookie sets no domain on the cookie.
     */
    private String cookieDomain = null;
    private String cookieComment = "JRun Session Tracking Cookie";
    private String cookiePath = "/";
    /**
     * Not final, while cookieName copies its value when the instance is built, so a later change
     * here does not reach existing instances.
     */
    public static String JSESSIONID = "JSESSIONID";
    private String cookieName = JSESSIONID;
    /**
     * Also used to build sessionPathMatch, the ";jsessionid=" marker searched for in request URIs
     * and written by encodeURL.
     */
    public static final String JSESSIONID_URL = "jsessionid";

    private boolean persistence = true;
    //Default Persistence handler
    private String persistenceClass = "jrun.servlet.session.FileSessionStorage";
    /**
     * Swapping only takes effect when persistence is also on; start() checks both.
     */
    private boolean swapping = false;
    /**
     * Set by start() when swapping is on and maxResident is 0; findSession then loads unknown ids
     * from storage on demand.
     */
    private boolean immediateSwap = false;
    private int maxResident = 999999;
    /**
     * Seconds between swap runs; multiplied by 1000 for scheduleRunnable, and replaced by 60 when
     * not positive.
     */
    private long swapInterval = 10L;
    /**
     * When true, writeSession serializes on the service lock, so writes do not overlap with each
     * other or with other synchronized methods.
     */
    private boolean persistenceSynchronized = true;
    private SessionStorage storageProvider;
    /**
     * Guards stop() so sessions are saved at most once per start; start() resets it.
     */
    private boolean persisted = false;
    /**
     * Set by the first setClassLoader call, so stored sessions are restored only once.
     */
    boolean        sessionsRestored = false;
    // Replication
    private SessionReplicationService replicationService;
    /**
     * Server names that receive and supply replicated sessions; getBuddyServers fills it and adds
     * this server unless "*" was configured.
     */
    private Collection buddyServers = new HashSet();
    /**
     * True when the buddy list contains "*"; every peer then counts as a buddy.
     */
    private boolean buddyServersStar;
    private String replicationId;
    /**
     * Suffix passed to the id generator for new session ids when replication is on; built by
     * generateReplicationAppend.
     */
    private String replicationAppend;
    /**
     * Stays false while any buddy's replication id is still unknown, so createSession rebuilds the
     * suffix on the next call.
     */
    private boolean replicationAppendDone = false;

    protected WebApplication webapp;
    protected String webappName;
    protected SessionIdGenerator sessionIdGenerator;
    protected Metrics metrics;
    protected int metricsSessionIndex, metricsSessionIMIndex;
    /**
     * Maps session id to SessionHolder; created in start(), so methods that read it need start()
     * to have run.
     */
    protected Hashtable holders;
    /**
     * Non-null only when persistence and swapping are on and maxResident is not 0; every LRU call
     * is guarded by a null check.
     */
    protected LRUTable lruTable = null;
    protected String sessionPathMatch;
    /**
     * Supplied by setClassLoader and used by retrieve to deserialize sessions with the
     * application's classes.
     */
    private ClassLoader classLoader;

    /**
     * Id under which saveSessionState stores a pseudo-session whose attribute holds the Vector of
     * saved session ids.
     */
    public static final String SESSION_PERSIST_LIST_ID = "session-list";
    public static final String FILE_PERSISTENCE = "jrun.servlet.session.FileSessionStorage";
    public static final String JDBC_PERSISTENCE = "jrun.servlet.session.JDBCSessionStorage";

    /**
     * Prefix of the replication suffix; with "*" buddies it is the whole suffix.
     */
    private static final String REPLICATION_APPEND = "TR";
    /**
     * restoreSessionState makes up to 10 passes over the peers, sleeping 250 ms after each failed
     * pass, so it waits about 2.5 seconds before giving up.
     */
    private static final int REPLICATION_PEER_SEARCH = 10;
    private static final int REPLICATION_PEER_SLEEP = 250; //ms

    public void start() throws Exception
    {
        persisted = false;
        Object parent = getParentService();
        // The service must sit under a WebApplication; everything below reads that application's
        // metadata and engine.
        if ((parent == null) || (!(parent instanceof WebApplication))) {
            throw new Exception(RB.getString(this, "SessionService.NoWebApplication"));
        }
        webapp = (WebApplication)parent;
        webappName = webapp.getName();
        SessionConfigMetaData metadata = webapp.getWebAppMetaData().
            getSessionConfig();
        if( metadata != null ) {
            Integer sesInt = metadata.getSessionTimeout();
            if( sesInt != null ) {
                // Minutes to seconds, e.g. a timeout of 20 becomes 1200.
                int val = sesInt.intValue()*60;
                setMaxInactiveInterval(val);
            }
        }
        // JRun-specific settings override the defaults field by field; each setter keeps the
        // current value where an entry is absent.
        JRunWebAppMetaData jrunWebAppMetaData = (JRunWebAppMetaData)webapp.
            getWebAppMetaData().getJRunMetaData();
        jrun.servlet.metadata.jrunweb.SessionConfigMetaData jrunSessionConfig =
            jrunWebAppMetaData.getSessionConfigMetaData();
        if( jrunSessionConfig != null ) {
            setPersistenceConfig(jrunSessionConfig.getPersistenceConfig());
            setCookieConfig(jrunSessionConfig.getCookieConfig());
            setReplicationConfig(jrunSessionConfig.getReplicationConfig());
        }
        // LRU sizing: a negative maxResident becomes 1000; the table holds maxResident plus a
        // tenth, capped at 2048, so 1000 gives 1100 and 5000 gives 2048.
        if( persistence && swapping ) {
            if( maxResident < 0 ) {
                maxResident = 1000;
            }
            if( maxResident != 0 ) {
                int tableSize = maxResident+(maxResident/10);
                if( tableSize > 2048 ) {
                    tableSize = 2048;
                }
                lruTable = new LRUTable(tableSize);
            } else {
                immediateSwap = true;
            }
            if( swapInterval <= 0 ) {
                swapInterval = 60L;
            }
        }
        if( persistence ) {
            // Instantiate the persistence provider and load it
            try {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().logDebug(RB.getString(this, "SessionService.Loading",
                                                      persistenceClass));
                }

                // The provider class is loaded through the thread's context class loader and built
                // with its no-argument constructor.
                Class cls = Class.forName(persistenceClass, true,
                                Thread.currentThread().getContextClassLoader());
                storageProvider = (SessionStorage)cls.newInstance();

                PersistenceConfigMetaData persistenceMetaData =
                    (jrunSessionConfig == null) ? null :
                        jrunSessionConfig.getPersistenceConfig();
                Iterator iterator = persistenceMetaData == null ? null :
                    persistenceMetaData.getInitParams();
                // Configured init params become Properties; setIfNull then adds defaults only for
                // keys the configuration left out, so configured values win.
                Properties initProps = InitParamMetaData.convert(iterator);

                setIfNull(initProps, "path", webapp.getWebAppRoot()+"/WEB-INF/sessions");

                // JDBC config parms.
                setIfNull(initProps, "JDBCSessionTable", "sessions");
                // Default row-id prefix joins server and application names, e.g. server "s1" and
                // application "shop" give "s1-shop-".
                setIfNull(initProps, "JDBCSessionIDPrefix", webapp.getServerName()+"-"+ webapp.getName()+"-");
                setIfNull(initProps, "JDBCSessionIDColumn", "id");
                setIfNull(initProps, "JDBCSessionDataColumn", "sdata");
                storageProvider.init(initProps);

            } catch (Exception ex) {
                getLogger().logError(ex.getMessage(), ex);
                // Any provider failure is logged and rethrown as a ServletException, so start()
                // fails and the service never runs without its storage.
                throw new ServletException(ex);
            }
        }

        // The swap task is scheduled only with an LRU table; run() then reschedules itself after
        // every pass.
        if( lruTable != null ) {
            scheduleRunnable(this, swapInterval * 1000L);
        }
        ObjectInstance gen =
            findObjectInstance("SessionIdGeneratorService", true);
        // The id generator is fetched from the SessionIdGeneratorService; createSession, isValidId
        // and the removal paths all depend on it.
        sessionIdGenerator = (SessionIdGenerator)invokeMethod(
                            gen.getObjectName(), "getSessionIdGenerator",
                            null, null);
        holders = new Hashtable();

        // metrics are optional; work without them if the service is absent
        ObjectInstance oi = findObjectInstance("MetricsService");
        if (oi != null) {
            try {
                Object o = invokeMethod(oi.getObjectName(),
                                        "getMetricsService", null, null);
                if (o instanceof Metrics) {
                    metrics = (Metrics)o;
                    // Both counters are seeded with holders.size(), which is 0 here because
                    // holders was just created; later updates add or subtract deltas.
                    metricsSessionIndex = metrics.createMetric(SESSION_COUNT);
                    metrics.updateMetric(metricsSessionIndex, holders.size());
                    metricsSessionIMIndex =
                        metrics.createMetric(SESSION_IM_COUNT);
                    metrics.updateMetric(metricsSessionIMIndex,
                                         holders.size());
                }
            } catch (Exception ex) {
                getLogger().logError(ex);
            }
        }

        // This local is a ReplicationIdService, separate from the replicationService field; only
        // the server's replication id is kept from it.
        ReplicationIdService replicationService =
            webapp.getServletEngine().getReplicationIdService();
        replicationId = replicationService.getReplicationId();

        sessionPathMatch = ";"+JSESSIONID_URL+"=";

        // The superclass start runs last, after all fields this service relies on are set.
        super.start();
    }

    public boolean isImmediateSwap() {
        return immediateSwap;
    }

    /**
     * Persist the session through its holder by performing the following
     * serialization,
     * <ol>
     * <li>Create a <code>ByteArrayOutputStream</code> wrapped with an
     *  <code>ObjectOutputStream</code></li>
     * <li>Serialize the session</li>
     * <li>Wrap a <code>ByteArrayInputStream</code> with the contents
     *  of the output stream</li>
     * <li>Store the <code>ByteArrayInputStream</code> using the
     * session storage provider</li>
     * <li>Clear the session data once it is stored</li>
     * </ol>
     *
     * @param session The session to be persisted.
     */
    public void writeSession(JRunSession session) {
        // The lock choice follows persistenceSynchronized; both paths end in writeSession0.
        if( persistenceSynchronized ) {
            synchronized(this) {
                writeSession0(session);
            }
        } else {
            writeSession0(session);
        }
    }

    /**
     * Swaps one session out: a null session or an id without a holder is ignored; a successful
     * store keeps the holder, marks it state 2 and lowers the in-memory count.
     */
    private void writeSession0(JRunSession session)
    {
        if( session == null )
            return;

        SessionHolder h = (SessionHolder)holders.get(session.getId());
        if( h == null )
            return;

        // keep=true only selects the "kept" warning messages in store() when serialization fails;
        // the session stays in memory in that case.
        boolean stored = store(h, true);
        if( stored ) {
            h.setState(2);
            if( metrics != null ) {
                metrics.updateMetric(metricsSessionIMIndex, -1);
            }
        }
    }

    /**
     * Evicts least recently used sessions until the LRU table holds at most maxResident entries,
     * e.g. with maxResident 100 and 103 entries, three sessions are stored.
     */
    public synchronized void run()
    {
        if( lruTable == null )
            return;

        while( lruTable.size() > maxResident ) {
            String lruSessionID;

            // The holders lock is shared with setMostRecentlyUsed, so a touch cannot reorder the
            // table while an entry is being picked and removed.
            synchronized(holders) {
                int lruID = lruTable.getLRU();
                lruSessionID = (String)lruTable.getKey(lruID);
                SessionHolder h = (SessionHolder)holders.get(lruSessionID);

                boolean stored = store(h, true);
                if( stored ) {
                    h.setState(2);
                    if( metrics != null ) {
                        metrics.updateMetric(metricsSessionIMIndex, -1);
                    }
                }

                // The entry is removed whether or not the store succeeded, so each pass shrinks
                // the table and the loop ends.
                lruTable.remove(lruID);
                if( h != null ) {
                    // An LRU id of -1 makes setMostRecentlyUsed ignore this holder from now on.
                    h.setLRUID(-1);
                }
            }
        }

        scheduleRunnable(this, swapInterval * 1000L);
    }

    /**
     * Adds a default only when the key has no value, so explicit configuration is never
     * overwritten.
     */
    private void setIfNull(Properties props, String key, String value) {
        String curValue = props.getProperty(key);
        if( curValue == null ) {
            props.setProperty(key, value);
        }
    }

    public void destroy() throws Exception
    {
        // The provider is released before the superclass is destroyed; no provider exists when
        // persistence was off.
        if (storageProvider != null) {
            storageProvider.destroy();
        }
        super.destroy();
    }

     /**
     * Unbind all sessions managed by this service.
     */
    protected void unbindAll() {
        // Each id is resolved through findSession, which for an id in holders returns its holder's
        // session, and that session's attributes are unbound.
        Enumeration enumeration = holders.keys();
        while( enumeration.hasMoreElements() ) {
            String name = (String)enumeration.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            s.unbindAll();
        }
    }

    private void setPersistenceConfig(PersistenceConfigMetaData
        persistenceConfig) {
        if( persistenceConfig != null ) {
            persistence = getBoolean(persistenceConfig.getActive(),
                persistence);
            String str = persistenceConfig.getPersistenceType();
            // The type picks one of the two built-in classes; an unknown type leaves the current
            // class. An explicit persistence class, read afterwards, overrides either.
            if( "file".equalsIgnoreCase(str) ) {
                persistenceClass = FILE_PERSISTENCE;
            } else if( "jdbc".equalsIgnoreCase(str) ||
                "database".equalsIgnoreCase(str) ) {
                persistenceClass = JDBC_PERSISTENCE;
            }
            persistenceClass = getString(persistenceConfig.getPersistenceClass(),
                persistenceClass);
            swapping = getBoolean(persistenceConfig.getSessionSwapping(),
                swapping);
            // A missing entry keeps the current value, 999999 unless changed; start() interprets
            // negative and zero values.
            maxResident = getInteger(persistenceConfig.getSessionMaxResident(),
                maxResident);
            Long interval = persistenceConfig.getSessionSwapInterval();
            if( interval != null ) {
                swapInterval = interval.longValue();
            }
            persistenceSynchronized = getBoolean(persistenceConfig.
                getPersistenceSynchronized(),
                persistenceSynchronized);
        }
    }

    /**
     * Each cookie setting replaces its field only when the configuration supplies it.
     */
    private void setCookieConfig(CookieConfigMetaData cookieConfig) {
        if( cookieConfig != null ) {
            cookieActive = getBoolean(cookieConfig.getActive(),
                cookieActive);
            cookieMaxAge = getInteger(cookieConfig.getCookieMaxAge(),
                cookieMaxAge);
            cookieSecure = getBoolean(cookieConfig.getCookieSecure(),
                cookieSecure);
            cookieDomain = getString(cookieConfig.getCookieDomain(),
                cookieDomain);
            cookieComment = getString(cookieConfig.getCookieComment(),
                cookieComment);
            cookiePath = getString(cookieConfig.getCookiePath(),
                cookiePath);
            cookieName = getString(cookieConfig.getCookieName(),
                cookieName);
        }
    }

    /**
     * These three helpers return the configured value when present, otherwise the given default.
     */
    private boolean getBoolean(Boolean bool, boolean def) {
        return bool != null ? bool.booleanValue() : def;
    }

    private int getInteger(Integer integ, int def) {
        return integ != null ? integ.intValue() : def;
    }

    private String getString(String str, String def) {
        return str != null ? str : def;
    }

    private void setReplicationConfig(ReplicationConfigMetaData config)
    {
        if (config != null) {
            Boolean bool = config.getActive();
            // Replication is set up only when active is explicitly true; an exception is logged
            // and not rethrown, so start() continues.
            if (bool != null && bool) {
                try {
                    replicationService =
                        webapp.getServletEngine().getSessionReplicationService();
                    getBuddyServers(config.getBuddyNames());
                }
                catch (Exception e) {
                    if (getLogger().isErrorEnabled()) {
                        getLogger().logError(RB.getString(this,
                                             "SessionService.ReplicationFailed"),
                                             e);
                    }
                }
            }
        }
    }

    /**
     * The loader is stored before restoring because retrieve deserializes with it; only the first
     * call restores, later calls just replace the loader.
     */
    public void setClassLoader(ClassLoader c) {
        classLoader = c;
        if( !sessionsRestored ) {
            sessionsRestored = true;
            restoreSessionState();
        }
    }

    /**
     * Saves state for shutdown: in-memory sessions are serialized with keep=false, swapped ones
     * are already stored and only listed, and the ids are written as a list session.
     */
    public synchronized void saveSessionState() {
        if( !persistence || storageProvider == null ) {
            return;
        }

        Vector ids = new Vector();
        Enumeration enumeration = holders.keys();
        while( enumeration.hasMoreElements() ) {
            String name = (String)enumeration.nextElement();
            SessionHolder holder = (SessionHolder)holders.get(name);
            boolean addToList = false;
            // Example: three sessions in memory of which one fails to serialize, plus two swapped
            // ones, give a list of four ids.
            if (holder.isInMemory()) {
                JRunSession s = (JRunSession)findSession(name);
                addToList = store(name, s, false);
            } else if (holder.isSwapped()) {
                addToList = true;
            }
            if (addToList) {
                ids.addElement(name);
            }

            // Every holder ends in state 4, listed or not.
            holder.setState(4);
        }

        // The previous list is deleted quietly first, so an empty save leaves no stale list
        // behind.
        remove(SESSION_PERSIST_LIST_ID, true);
        if (ids.size() > 0) {
            JRunSession listSession = new JRunSession(this, SESSION_PERSIST_LIST_ID, null);
            listSession.setAttribute(SESSION_PERSIST_LIST_ID, ids);
            store(SESSION_PERSIST_LIST_ID, listSession, false);
            getLogger().logInfo(RB.getString(this,
                 "SessionService.SessionsPersisted", ""+ids.size()));
        }

        // After saving, the table, the LRU entries and both counters are reset to empty.
        holders.clear();
        if (lruTable != null) {
            lruTable.removeAll();
        }
        clearSessionMetrics();
    }

    /**
     * Builds a new list of every session resolved through findSession; the capacity is twice the
     * holder count.
     */
    public synchronized ArrayList getSessions() {

        if (Trace.servlet)
            Trace.trace("getting sessions for " + webapp.getName());

        ArrayList sessionList = new ArrayList(holders.size() * 2);
        Enumeration enumeration = holders.keys();
        while( enumeration.hasMoreElements() ) {
            String name = (String)enumeration.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            if (Trace.servlet)
                Trace.trace("adding session " +
                            s.getId() + " to list");
            sessionList.add(s);
        }

        return sessionList;
    }

    // persists the session held by the given holder
    protected boolean store(SessionHolder holder, boolean keep) {
        // A null holder, as run() can pass, counts as a failed store.
        if( holder == null ) {
            return false;
        }
        return store(holder.getSessionID(), holder.getSession(), keep);
    }

    public boolean isReplicationServicePresent() {
        return (replicationService == null) ? false : true;
    }

    // this server is sending sessions for replication
    public void replicate(HttpSession session)
    {
        if (isReplicationServicePresent() && session != null) {
            try {
                SessionReplicationServiceRemote remote =
                    (SessionReplicationServiceRemote)NamingService
                    .lookupInServerContext("SessionReplicationService");
                ArrayList _peers = remote.getPeers();
                if (_peers != null) {
                    JRunSession jrunSession = (JRunSession) session;
                    // The session is marshalled once and the same object is sent to each peer.
                    MarshalledObject marshalled = new MarshalledObject(jrunSession);

                    // The peers list is locked while it is walked.
                    synchronized (_peers) {
                        for (int i=0; i< _peers.size(); i++) {
                            SessionReplicationServiceRemote currPeer =
                                (SessionReplicationServiceRemote) _peers.get(i);
                            // ignore the local server
                            String peerServerName = null;
                            try {
                                peerServerName = currPeer.getRemoteServerName();
                            }
                            catch (RemoteException re) {
                                if (getLogger().isDebugEnabled()) {
                                    getLogger().logError(re);
                                }
                            }
                            // A peer qualifies when it is not this server and either any peer is
                            // accepted or its name is in the buddy list.
                            if (peerServerName != null &&
                                ! getServerName().equals(peerServerName) &&
                                (buddyServersStar ||
                                    buddyServers.contains(peerServerName))) {
                                if (Trace.servlet)
                                    Trace.trace("Replicating " +
                                        jrunSession.getId() + " to " +
                                        currPeer.getRemoteServerName());
                                currPeer.replicate(marshalled, webappName);
                            }
                        }

                    }
                }
            }
            catch (Throwable re) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().logError(RB.getString(this,
                                         "SessionService.ReplicationFailed"),
                                         re);
                }
            }
        }
    }

    /**
     * Serializes the object into memory, hands the bytes and their length to the provider, and
     * returns true only if both steps succeed.
     */
    protected boolean store(String id, Object obj, boolean keep) {
        boolean rc = false;
        ObjectOutputStream out = null;
        ByteArrayInputStream in = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            out = new ObjectOutputStream( baos );
            out.writeObject(obj);
            in = new ByteArrayInputStream( baos.toByteArray() );
            storageProvider.store( id, in, baos.size() );
            // Only after a successful store are activation listeners told of passivation and the
            // session's data cleared; a failed store leaves the session untouched.
            if( obj instanceof JRunSession )  {
                JRunSession session = (JRunSession)obj;
                notifyWillPassivate(session);
                session.clear();
            }
            rc = true;
        } catch( NotSerializableException ex ) {
            if( keep ) {
                getLogger().logWarning(RB.getString(this, "SessionService.SessionNotSerializable-Kept",
                    id));
            } else {
                getLogger().logError(RB.getString(this, "SessionService.SessionNotSerializable-Lost",
                    id));
            }
            if( getLogger().isDebugEnabled() ) {
                getLogger().logDebug(ex.getMessage(), ex);
            }
        } catch( Exception ex ) {
            if( keep ) {
                getLogger().logWarning(RB.getString(this, "SessionService.SessionIOException-Kept",
                    id),ex);
            } else {
                getLogger().logError(RB.getString(this, "SessionService.SessionIOException-Lost",
                    id),ex);
            }
        } finally {
            // Both streams are closed in every case, with close failures ignored.
            if( in!=null )
                try { in.close(); } catch( Exception ex ) {}
            if( out != null )
                try { out.close(); } catch( Exception ex ) {}
        }

        return rc;
    }

    /**
     * Calls sessionWillPassivate on each attribute value that is an HttpSessionActivationListener;
     * one event is made on first need and shared by all of them.
     */
    protected void notifyWillPassivate(HttpSession session) {
        Enumeration attributeNames = session.getAttributeNames();
        if( attributeNames != null ) {
            HttpSessionEvent event = null;
            while( attributeNames.hasMoreElements() ) {
                String name = (String)attributeNames.nextElement();
                Object o = session.getAttribute(name);
                if( o!=null && o instanceof HttpSessionActivationListener ) {
                    if( event == null ) {
                        event = new HttpSessionEvent(session);
                    }
                    ((HttpSessionActivationListener)o).
                        sessionWillPassivate(event);
                }
            }
        }
    }

    /**
     * Calls sessionDidActivate on activation-listener attributes, building the event the same lazy
     * way as notifyWillPassivate.
     */
    protected void notifyDidActivate(HttpSession session) {
        Enumeration attributeNames = session.getAttributeNames();
        if( attributeNames != null ) {
            HttpSessionEvent event = null;
            while( attributeNames.hasMoreElements() ) {
                String name = (String)attributeNames.nextElement();
                Object o = session.getAttribute(name);
                if( o!=null && o instanceof HttpSessionActivationListener ) {
                    if( event == null ) {
                        event = new HttpSessionEvent(session);
                    }
                    ((HttpSessionActivationListener)o).
                        sessionDidActivate(event);
                }
            }
        }
    }

    /**
     * Subtracts each metric's current value to bring it to zero, e.g. a count of 42 is updated by
     * -42.
     */
    protected void clearSessionMetrics()
    {
        if (metrics != null) {
            metrics.updateMetric(
                metricsSessionIndex, -metrics.getMetric(
                    metricsSessionIndex));
            metrics.updateMetric(
                metricsSessionIMIndex, -metrics.getMetric(
                    metricsSessionIMIndex));
        }
    }

    /**
     * Restores from two sources: the persistent store via the saved id list, then, with
     * replication on, the sessions held by the first eligible peer.
     */
    public synchronized void restoreSessionState()
    {
        // If persistence is on, recover the sessions from the persistent store
        if (persistence) {
            // The list is read and deleted quietly, as it is absent when nothing was saved.
            JRunSession listSession = retrieve(null, SESSION_PERSIST_LIST_ID, true);
            remove(SESSION_PERSIST_LIST_ID, true);
            if( listSession != null ) {
                Vector ids = (Vector)listSession.getAttribute(SESSION_PERSIST_LIST_ID);
                // Returning here also skips the purge and replication recovery below.
                if (ids == null) {
                    return;             // there are no sessions to recover
                }
                getLogger().logInfo(RB.getString(this,
                    "SessionService.RecoveringSessions",
                    ""+ids.size()));
                String id;
                for( int i=0; i<ids.size(); i++ ) {
                    id = (String)ids.elementAt(i);
                    // Each id is loaded through restoreSession, which re-adds the session, deletes
                    // its stored copy and notifies activation listeners.
                    restoreSession(id);
                }
            }
            // try to purge the provider
            try {
                storageProvider.purge();
            } catch( Exception ex ) {
                getLogger().logWarning(ex);
            }
        }

        // If replication is on, recover the sessions from the session replication service
        if (replicationService != null) {
            try
            {
                SessionReplicationServiceRemote remote =
                    (SessionReplicationServiceRemote)NamingService
                        .lookupInServerContext("SessionReplicationService");

                boolean recoveredSessions = false;
                // Tries up to 10 passes; a pass ends at the first eligible peer, and a later pass
                // only runs if no eligible peer was found.
                for (int i=1; i<=REPLICATION_PEER_SEARCH; i++) {
                    if (Trace.servlet) {
                        Trace.trace("Attempt " + i + " at finding valid replication peer");
                    }
                    ArrayList _peers = remote.getPeers();
                    if (_peers != null) {
                        synchronized (_peers) {
                            for (int j=0; j< _peers.size(); j++) {
                                SessionReplicationServiceRemote currPeer =
                                    (SessionReplicationServiceRemote) _peers.get(j);
                                String serverName = currPeer.getRemoteServerName();
                                if (serverName != null &&
                                    ! serverName.equals(JRun.getServerName()) &&
                                    (buddyServersStar || buddyServers.
                                        contains(serverName))) {
                                    Collection rSessions =
                                // ASK buddy to return its list of its sessions
                                        currPeer.recoverSessions(JRun.getServerName(), webappName);
                                    Iterator iter = rSessions.iterator();
                                    while (iter.hasNext()) {
                                        JRunSession session = (JRunSession) iter.next();
                                        addSession(session);
                                    }
                                    // if we got here, then we got the sessions from remote server so just break out
                                    recoveredSessions = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (recoveredSessions)
                        break;

                    try {
                        Thread.sleep(REPLICATION_PEER_SLEEP);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
                if (!recoveredSessions) {
                    // couldn't find a valid buddy
                    getLogger().logWarning(RB.getString(this,
                                         "SessionService.NoValidReplicationPeer"));
                    return;
                }
            }
            catch (Exception e) {
                getLogger().logError(e);
            }
        }
    }

    public void stop() throws Exception
    {
        // Saving runs once per start; since it empties holders, the unbind step that follows then
        // finds no sessions.
        if( persistence && !persisted ) {
            saveSessionState();
            persisted = true;
        }
        // Unbind all sessions
        unbindAndRemove();
        super.stop();
    }

    /**
     * Unbinds each session's attributes and releases its id in the generator; holders itself is
     * left as is.
     */
    protected void unbindAndRemove() {
        Enumeration enumeration = holders.keys();
        while( enumeration.hasMoreElements() ) {
            String name = (String)enumeration.nextElement();
            JRunSession s = (JRunSession)findSession(name);
            s.unbindAll();

            String id = s.getId();
            sessionIdGenerator.removeSessionId(id);
        }
    }

    /**
     * Scheduling failures are logged, not thrown, so run() and start() continue.
     */
    public void scheduleRunnable(Runnable runnable, long msFromNow)
    {
        try {
            super.scheduleRunnable( runnable, msFromNow );
        } catch( Exception ex ) {
            getLogger().logError(ex);
        }
    }

    public void unscheduleRunnable(Runnable runnable)
    {
        try {
            super.unscheduleRunnable( runnable );
        } catch( Exception ex ) {
            getLogger().logError(ex);
        }
    }

    /**
     * Drops a session: both counters are decremented, its LRU entry is removed when tracked, and
     * the id is released and removed from holders.
     */
    public void invalidateSession(String id)
    {
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIndex, -1);
            metrics.updateMetric(metricsSessionIMIndex, -1);
        }
        if( lruTable != null ) {
            SessionHolder h = (SessionHolder)holders.get(id);
            if( h != null ) {
                lruTable.remove(h.getLRUID());
            }
        }
        sessionIdGenerator.removeSessionId(id);
        holders.remove(id);
    }

    public void updateInMemoryCount(int n)
    {
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIMIndex, n);
        }
    }

    public void setMostRecentlyUsed(int id)
    {
        // An id of -1 marks a holder not in the table, as set after eviction.
        if( lruTable != null && id != -1 ) {
            synchronized(holders) {
                lruTable.touch(id);
            }
        }
    }

    public Session getSessionService()
    {
        return this;
    }

    public int getMaxInactiveInterval()
    {
        return maxInactiveIntervalSeconds;
    }

    public void setMaxInactiveInterval(int seconds)
    {
        maxInactiveIntervalSeconds = seconds;
    }

    public boolean getCookieActive()
    {
        return cookieActive;
    }

    /**
     * Looks for an id first in the URI path parameter, then in the query or form parameter, and
     * refreshes the found session's access time.
     */
    public String getUrlSessionID(HttpServletRequest request)
    {
        String urlId = null;
        String uri = request.getRequestURI();
        // Example: "/app/page.jsp;jsessionid=ABC;x=1" gives "ABC"; the id ends at the next ';' or
        // the end of the URI. A match at index 0 is ignored.
        int index = uri.indexOf(sessionPathMatch);
        if (index > 0) {
            String id = uri.substring(index+sessionPathMatch.length());
            index = id.indexOf(';');
            if( index < 0 ) {
                index = id.length();
            }
            urlId = id.substring(0, index);
        }

        if (urlId == null) {
            // Only check the paramater if the method is not POST or if its a POST,
            // make sure the encType is application/x-www-form-urlencoded
            String method = request.getMethod();
            String contentType = StringUtils.
                stripParamsFromHeader( request.getContentType() );
            // For POST and PUT the parameter is read only when the content type, with its
            // parameters stripped, is absent or form-urlencoded; other methods always read it.
            if( method.equalsIgnoreCase("POST") ||
                    method.equalsIgnoreCase("PUT") ) {
                if( contentType == null ||
                        "application/x-www-form-urlencoded".
                            equalsIgnoreCase(contentType) ) {
                    urlId = request.getParameter( JSESSIONID_URL );
                }
            } else {
                urlId = request.getParameter( JSESSIONID_URL );
            }
        }
        if (urlId != null) {
            JRunSession s = (JRunSession)findSession(urlId);
            if( s != null ) {
                s.updateLastAccessTime();
            }
        }
        return urlId;
    }

    /**
     * Returns the value of the first cookie whose name matches cookieName ignoring case, or null
     * when cookies are off or none matches.
     */
    public String getCookieSessionID(HttpServletRequest request)
    {
        if( !getCookieActive() ) {
            return null;
        }

        Cookie[] cookies = request.getCookies();
        String cookieId = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
                    cookieId = cookies[i].getValue();
                    break;
                }
            }
        }
        if (cookieId != null) {
            // Check for quotes around the id
            if( cookieId.startsWith("\"") && cookieId.endsWith("\"") ) {
                cookieId = cookieId.substring(1, cookieId.length()-1);
            }

            JRunSession s = (JRunSession)findSession(cookieId);
            if( s != null ) {
                s.updateLastAccessTime();
            }
        }
        return cookieId;
    }

    /**
     * The lookup without a lock is the common path; on a miss with immediateSwap, the check is
     * repeated under the service lock before loading from storage, so two threads do not both
     * restore one id.
     */
    public HttpSession findSession(String sessionId)
    {
        SessionHolder h = (SessionHolder)holders.get(sessionId);
        HttpSession s = null;
        if( h != null ) {
            s = h.getSession();
        } else if( immediateSwap ) {
            synchronized(this) {
                h = (SessionHolder)holders.get(sessionId);
                if( h != null ) {
                    s = h.getSession();
                } else {
                    s = restoreSession(sessionId);
                }
            }
        }
        return s;
    }

    public boolean isValidId( String sessionId )
    {
        return sessionIdGenerator.isValidSessionId(sessionId);
    }

    /**
     * Builds the id suffix: "TR" followed by the replication id of each buddy, in set order, e.g.
     * ids "1" and "2" give "TR12"; with "*" the suffix is just "TR".
     */
    private void generateReplicationAppend
        (ReplicationIdService replicationService)
    {
        if (! buddyServersStar) {
            Map idMap = replicationService.getIdMap(buddyServers);
            StringBuffer sb = new StringBuffer();
            sb.append(REPLICATION_APPEND);

            Iterator iterator = buddyServers.iterator();
            boolean repDone = true;
            while (iterator.hasNext()) {
                String serverName = (String) iterator.next();
                String serverId = (String) idMap.get(serverName);
                // A buddy without an id is left out and marks the suffix as incomplete, so it is
                // rebuilt on the next createSession.
                if (serverId == null) {
                    repDone = false;
                }
                else {
                    sb.append(serverId);
                }
            }
            replicationAppend = sb.toString();
            replicationAppendDone = repDone;
        }
        else {
            replicationAppend = REPLICATION_APPEND;
            replicationAppendDone = true;
        }
    }

    // this server is creating a new session
    public HttpSession createSession(String id)
    {
        // generate the session id
        if (id == null) {
            if (replicationService != null) {
                if (! replicationAppendDone) {
                    generateReplicationAppend(webapp.getServletEngine()
                        .getReplicationIdService());
                }
                id = sessionIdGenerator.generateSessionId
                    (replicationId, replicationAppend);
            }
            else {
                id = sessionIdGenerator.generateSessionId(replicationId, null);
            }
        }
        SessionHolder h = new SessionHolder(this, id);
        JRunSession s = h.getSession();
        s.setMaxInactiveInterval(getMaxInactiveInterval());
        if( lruTable != null ) {
            h.setLRUID(lruTable.add(id));
        }
        holders.put(id, h);
        if (metrics != null) {
            metrics.updateMetric(metricsSessionIndex, 1);
            metrics.updateMetric(metricsSessionIMIndex, 1);
        }

        fireSessionCreatedEvent(s);

        return s;
    }

    /**
     * Loads a session with no holder attached, lets addSession build the holder, then notifies
     * activation listeners; a missing session gives null.
     */
    protected JRunSession restoreSession(String id)
    {
        JRunSession session = retrieve(null, id);
        addSession(session);
        if (session != null) {
            notifyDidActivate(session);
        }
        return session;
    }

    /**
     * Registers an existing session: any stored copy is deleted quietly, and a new holder replaces
     * any previous one under the same id.
     */
    public void addSession(JRunSession session)
    {
        if( session != null ) {
            String id = session.getId();
            if (Trace.servlet)
                Trace.trace("Adding servlet session with id " + id + " to " +
                            webapp.getName());
            remove(id,true);
            SessionHolder h = new SessionHolder(this, session);
            session.setContext(this);
            session.setHolder(h);
            if( lruTable != null ) {
                h.setLRUID(lruTable.add(id));
            }
            holders.put(id, h);
            session.setMaxInactiveInterval(session.getMaxInactiveInterval());
            if (metrics != null) {
                metrics.updateMetric(metricsSessionIndex, 1);
                metrics.updateMetric(metricsSessionIMIndex, 1);
            }
        }
    }

    /**
     * The single-argument form logs removal failures; the quiet form drops them.
     */
    protected void remove(String id)
    {
        remove(id, false);
    }

    protected void remove(String id, boolean quiet)
    {
        try {
            storageProvider.remove( id );
        } catch( Exception ex ) {
            if( !quiet ) {
                getLogger().logWarning(RB.getString(this,
                    "SessionService.SessionRemovalIOException",
                    id), ex);
            }
        }
    }

    public JRunSession retrieve(SessionHolder h)
    {
        // Uses the holder's own session id as the storage key.
        return retrieve(h, h.getSessionID(), false);
    }

    protected JRunSession retrieve(SessionHolder h, String id)
    {
        return retrieve(h, id, false);
    }

    /**
     * Reads and deserializes one stored session with the application's class loader; returns null
     * on any failure.
     */
    protected JRunSession retrieve(SessionHolder h, String id, boolean quiet)
    {
        JRunSession session = null;
        InputStream in = null;
        try {
            in = storageProvider.retrieve(id);
            SessionObjectInputStream ois = new SessionObjectInputStream(
                in, classLoader);
            session = (JRunSession)ois.readObject();

            if( session != null ) {
                session.setContext(this);
                session.setHolder(h);
                // With a holder, the session is entered in the LRU table and its access time reset
                // to now.
                if( lruTable != null && h!= null) {
                    h.setLRUID(lruTable.add(id));
                }
                if (h != null) {
                    h.setLastAccessTime(System.currentTimeMillis());
                    session.setMaxInactiveInterval(
                        session.getMaxInactiveInterval());
                }
            }
        } catch (Exception ex) {
            if( !quiet ) {
                // With immediateSwap, findSession tries storage for any unknown id, so read
                // failures are logged only at debug level.
                if( immediateSwap ) {
                    if( getLogger().isDebugEnabled() ) {
                        getLogger().logDebug(RB.getString(this, "SessionService.SessionReadIOException",
                            id), ex);
                    }
                } else {
                    getLogger().logError(RB.getString(this, "SessionService.SessionReadIOException",
                        id), ex);
                }
            }
        } finally {
            if( in != null ) {
                try {
                    in.close();
                } catch( Exception ex ) {}
            }
        }

        // Remove the stored copy once it was read back into a holder.
        if( session!=null && h!=null ) {
            remove(id);
        }

        return session;
    }

    /**
     * Builds the tracking cookie from the configured settings, or returns null when cookies are
     * off; the domain is set only when non-empty and the max age only when not negative.
     */
    public Cookie getCookie(String id)
    {
        Cookie c = null;
        if( getCookieActive() ) {
            c = new Cookie(cookieName, id);
            c.setComment(cookieComment);
            String domain = cookieDomain;
            if (domain!=null && domain.length() > 0) {
                c.setDomain(domain);
            }
            int maxAge = cookieMaxAge;
            if (maxAge >= 0) {
                c.setMaxAge(maxAge);
            }
            c.setPath(cookiePath);
            c.setSecure(cookieSecure);
        }

        return c;
    }

    public WebApplication getWebApplication()
    {
        return webapp;
    }

    /**
     * Listeners are called in registration order.
     */
    public void fireSessionCreatedEvent(HttpSession session)
    {
        Vector listeners = webapp.getHttpSessionListeners();
        if (listeners != null) {
            HttpSessionEvent event = new HttpSessionEvent(session);
            for (int i=0; i<listeners.size(); i++) {
                HttpSessionListener l = (HttpSessionListener)(
                    listeners.elementAt(i));
                l.sessionCreated(event);
            }
        }
    }

    public void fireSessionDestroyedEvent(HttpSession session)
    {
        Vector listeners = webapp.getHttpSessionListeners();
        if (listeners != null) {
            HttpSessionEvent event = new HttpSessionEvent(session);
            // Destroyed events go to listeners in reverse order.
            for (int i=listeners.size()-1; i>=0; i--) {
                HttpSessionListener l = (HttpSessionListener)(
                    listeners.elementAt(i));
                l.sessionDestroyed(event);
            }
        }
    }

    /**
     * Inserts ";jsessionid=<id>" before the query or fragment; the URL is returned as is when the
     * id is null, the marker is present, or the URL starts with '#'.
     */
    public String encodeURL(String url, String id)
    {
        if( id == null || url.indexOf(sessionPathMatch) != -1 ) {
            return url;
        }

        int chapter = url.indexOf('#');
        if( chapter == -1 ) {
            chapter = url.length();
        } else if( chapter == 0 ) {
            return url;
        }


        // Example: "/a/b?x=1#top" with id "ABC" splits at the '?' and gives
        // "/a/b;jsessionid=ABC?x=1#top"; for "/p#s?x" the '#' comes first, giving
        // "/p;jsessionid=ABC#s?x".
        int hook = url.indexOf('?');
        String path = url;
        String query = "";
        int splitAt = -1;
        if( hook < 0 ) {
            if( chapter > 0 ) {
                splitAt = chapter;
            }
        } else if( chapter < 0 ) {
            splitAt = hook;
        } else {
            splitAt = hook;
            if( chapter < hook ) {
                splitAt = chapter;
            }
        }

        if( splitAt != -1 ) {
            path = url.substring(0, splitAt);
            query = url.substring(splitAt);
        }

        StringBuffer sb = new StringBuffer(path);
        sb.append(";");
        sb.append(JSESSIONID_URL);
        sb.append("=");
        sb.append(id);
        sb.append(query);
        return sb.toString();
    }

    /**
     * Fills buddyServers from trimmed names: "*" accepts every peer, a comma list contributes one
     * random name, and plain names are added directly.
     */
    private void getBuddyServers(List buddyNames)
    {
        if ((buddyNames != null) && (buddyNames.size() != 0)) {
// grab buddy servers from config
            Iterator i = buddyNames.iterator();
            while (i.hasNext()) {
                String server = (String) i.next();
                if (server == null)
                    continue;
                server = server.trim();
                if (server.equals("*")) {
                    // With "*" the configured list itself becomes the buddy set and scanning
                    // stops; replicate and restoreSessionState check buddyServersStar first.
                    buddyServers = buddyNames;
                    buddyServersStar = true;
                    break;
                }
// if we have multiple buddy server names in this string, then only add one actual buddy at random
                if (server.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(server, ",");
                    ArrayList curServers = new ArrayList(st.countTokens()*2);
                    boolean added = false;
                    while (st.hasMoreTokens()) {
                        String str = st.nextToken();
// disregard white space and remove if it matches the server name
                        str = str.trim();
                        if (str.equals(getServerName()))
                            continue;
// dont' add a duplicate buddy
                        if (buddyServers.contains(str))
                            continue;
                        curServers.add(str);
                        added = true;
                    }
// if there are no available unique names in buddy list then we have a config error
                    if ( !added) {
                        getLogger().logError(RB.getString(this, "SessionService.NoValidBuddy", server));
                        continue;
                    }
// add an entry at random
                    buddyServers.add(curServers.get(
                        new Random().nextInt(curServers.size())));
                    continue;
                }

                buddyServers.add(server);
            }
        }
// Add "this" server to the buddy list
        if (! buddyServersStar ) {
            // This server is always added to a named list, so a size of 1 means no other buddy was
            // configured.
            buddyServers.add(JRun.getServerName());
            // only this server is listed, so there is no buddy
            if (buddyServers.size() == 1) {
                getLogger().logError(RB.getString(this, "SessionService.NoBuddy"));
            }
        }
    }
}
