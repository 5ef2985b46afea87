/*
 * Reads a web application's jrun-web.xml into settings for the server to query. importXML parses
 * the file, filling the top-level values and the virtual mappings, and, when a session-config
 * element exists, a SessionConfigMetaData with its persistence, cookie and replication parts.
 * substituteVariables only reaches what was loaded before it runs, since it rewrites the stored
 * system paths and persistence param values in place. Virtual mappings stay in insertion order,
 * and the lookup and removal methods find them by resource path.
 */
package jrun.servlet.metadata.jrunweb;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

import solberel.util.PropertiesUtil;
import solberel.util.XMLReader;
import solberel.xml.PersistenceContext;

/** A web application's WEB-INF/jrun-web.xml; every setting is null when not given. */
public class JRunWebAppMetaData {
    private String uriCharacterEncoding;
    private Boolean reload;
    private Boolean compile;
    private Boolean loadSystemClassesFirst;
    private String contextRoot;
    private final List virtualMappings = new ArrayList();
    private SessionConfigMetaData sessionConfig;

    /**
     * Reading again into the same object overwrites the top-level settings and replaces any
     * session parts the new file has, but appends its virtual mappings to those already held.
     */
    public void importXML(URL url) throws Exception {
        Element root = XMLReader.parse(url);
        uriCharacterEncoding = XMLReader.text(root, "uri-character-encoding");
        reload = bool(XMLReader.text(root, "reload"));
        compile = bool(XMLReader.text(root, "compile"));
        loadSystemClassesFirst = bool(XMLReader.text(root, "load-system-classes-first"));
        contextRoot = XMLReader.text(root, "context-root");
        for (Iterator i = XMLReader.children(root, "virtual-mapping").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            VirtualMappingMetaData vm = new VirtualMappingMetaData();
            vm.setResourcePath(XMLReader.text(e, "resource-path"));
            vm.setSystemPath(XMLReader.text(e, "system-path"));
            addVirtualMapping(vm);
        }
        Element session = XMLReader.child(root, "session-config");
        // Without a session-config element the method ends here, and sessionConfig keeps whatever
        // it held before, which is null on a fresh object.
        if (session == null)
            return;
        sessionConfig = new SessionConfigMetaData();
        Element e = XMLReader.child(session, "persistence-config");
        if (e != null) {
            PersistenceConfigMetaData p = sessionConfig.persistenceConfig = new PersistenceConfigMetaData();
            p.setActive(bool(XMLReader.text(e, "active")));
            p.persistenceType = XMLReader.text(e, "persistence-type");
            p.persistenceClass = XMLReader.text(e, "persistence-class");
            p.sessionSwapping = bool(XMLReader.text(e, "session-swapping"));
            String s = XMLReader.text(e, "session-max-resident");
            // Non-numeric text makes Integer.valueOf throw NumberFormatException, which ends
            // importXML with only the settings read before it kept. The same holds for the swap
            // interval and cookie-max-age below.
            p.sessionMaxResident = s == null ? null : Integer.valueOf(s);
            s = XMLReader.text(e, "session-swap-interval");
            p.sessionSwapInterval = s == null ? null : Long.valueOf(s);
            p.persistenceSynchronized = bool(XMLReader.text(e, "persistence-synchronized"));
            for (Iterator i = XMLReader.children(e, "init-param").iterator(); i.hasNext();) {
                Element param = (Element) i.next();
                // A param without a name or value is still stored here; InitParamMetaData.convert
                // skips it when it builds Properties.
                p.initParams.add(new InitParamMetaData(XMLReader.text(param, "param-name"), XMLReader.text(param, "param-value")));
            }
        }
        e = XMLReader.child(session, "cookie-config");
        if (e != null) {
            CookieConfigMetaData c = sessionConfig.cookieConfig = new CookieConfigMetaData();
            c.active = bool(XMLReader.text(e, "active"));
            String s = XMLReader.text(e, "cookie-max-age");
            c.cookieMaxAge = s == null ? null : Integer.valueOf(s);
            c.cookieSecure = bool(XMLReader.text(e, "cookie-secure"));
            c.cookieDomain = XMLReader.text(e, "cookie-domain");
            c.cookieComment = XMLReader.text(e, "cookie-comment");
            c.cookiePath = XMLReader.text(e, "cookie-path");
            c.cookieName = XMLReader.text(e, "cookie-name");
        }
        e = XMLReader.child(session, "replication-config");
        if (e != null) {
            ReplicationConfigMetaData r = sessionConfig.replicationConfig = new ReplicationConfigMetaData();
            r.setActive(bool(XMLReader.text(e, "active")));
            r.getBuddyNames().addAll(XMLReader.texts(e, "buddy-name"));
        }
    }

    /**
     * Absent text stays null. Any other text gives TRUE only when it equals true, ignoring case,
     * so "yes" or "1" give FALSE.
     */
    private static Boolean bool(String s) {
        return s == null ? null : Boolean.valueOf(s);
    }

    public String getUriCharacterEncoding() { return uriCharacterEncoding; }

    /** Expands {variables} in the virtual mappings' system paths and the session persistence params. */
    public void substituteVariables(Properties properties) {
        // Mappings without a system path are skipped; the others have their path replaced by the
        // expanded one.
        for (Iterator i = virtualMappings.iterator(); i.hasNext();) {
            VirtualMappingMetaData vm = (VirtualMappingMetaData) i.next();
            if (vm.getSystemPath() != null)
                vm.setSystemPath(PropertiesUtil.expandDynamicVariables(vm.getSystemPath(), null, properties));
        }
        // create is false, so substitution never makes an empty session-config or
        // persistence-config.
        PersistenceConfigMetaData p = SessionConfigMetaData.getPersistenceConfig(this, false);
        if (p != null) {
            for (int i = 0; i < p.initParams.size(); i++) {
                InitParamMetaData param = (InitParamMetaData) p.initParams.get(i);
                // InitParamMetaData has final fields, so the entry at index i is replaced by a new
                // one, and the list order is kept.
                if (param.value != null)
                    p.initParams.set(i, new InitParamMetaData(param.name, PropertiesUtil.expandDynamicVariables(param.value, null, properties)));
            }
        }
    }

    /** resource-path to system-path of the virtual mappings, or null when there are none. */
    public Map getVirtualPathMappings() {
        // Returns null rather than an empty map, so callers must test for null before using the
        // result.
        if (virtualMappings.isEmpty())
            return null;
        // LinkedHashMap keeps insertion order. If two mappings share a resource path, the single
        // key holds the later system path.
        Map map = new LinkedHashMap();
        for (Iterator i = virtualMappings.iterator(); i.hasNext();) {
            VirtualMappingMetaData vm = (VirtualMappingMetaData) i.next();
            map.put(vm.getResourcePath(), vm.getSystemPath());
        }
        return map;
    }

    /**
     * Searches the list in order and returns the first mapping whose resource path equals the
     * argument; a null argument throws NullPointerException.
     */
    public VirtualMappingMetaData getVirtualMapping(String resourcePath) {
        for (Iterator i = virtualMappings.iterator(); i.hasNext();) {
            VirtualMappingMetaData vm = (VirtualMappingMetaData) i.next();
            if (resourcePath.equals(vm.getResourcePath()))
                return vm;
        }
        return null;
    }

    /**
     * Only the first match is removed, so if a resource path is duplicated, the later mapping
     * stays.
     */
    public void removeVirtualMapping(String resourcePath) {
        VirtualMappingMetaData vm = getVirtualMapping(resourcePath);
        if (vm != null)
            virtualMappings.remove(vm);
    }

    /**
     * There is no duplicate check: adding an existing resource path keeps both entries, and
     * lookups then find the earlier one.
     */
    public void addVirtualMapping(VirtualMappingMetaData mapping) { virtualMappings.add(mapping); }

    public String getContextRoot() { return contextRoot; }
    public void setContextRoot(String contextRoot) { this.contextRoot = contextRoot; }
    /** The context path the application runs at: nothing reads it, as jrun-web.xml is not written back. */
    public void setFoundContextRoot(String path) { }
    public Boolean getReload() { return reload; }
    public void setReload(Boolean reload) { this.reload = reload; }
    public Boolean getCompile() { return compile; }
    public void setCompile(Boolean compile) { this.compile = compile; }
    public Boolean getLoadSystemClassesFirst() { return loadSystemClassesFirst; }
    /** jrun-web.xml is not written back. */
    public PersistenceContext getPersistenceContext() { return null; }
    /**
     * Null when no session-config was read; the package-level overload below can create one.
     */
    public SessionConfigMetaData getSessionConfigMetaData() { return sessionConfig; }

    /**
     * Backs SessionConfigMetaData's static helpers. With create false this is a plain read; with
     * create true a session-config is made once and then kept.
     */
    SessionConfigMetaData getSessionConfigMetaData(boolean create) {
        if (sessionConfig == null && create)
            sessionConfig = new SessionConfigMetaData();
        return sessionConfig;
    }
}
