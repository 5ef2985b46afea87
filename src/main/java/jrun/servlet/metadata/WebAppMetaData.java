/*
 * importXML is called once for each descriptor, with default-web.xml read first and then the
 * application's web.xml. Servlets and servlet mappings are kept in separate default and
 * application collections and are merged only when read, so an application entry shadows a default
 * one without erasing it. Everything else goes into one shared collection: keyed entries (context
 * params, filters, mime types, error pages) are overwritten by the later file, single elements
 * (welcome files, session and login config) are replaced only when the later file has them, and
 * lists (filter mappings, listeners, constraints) grow. The getters hand out either these live
 * collections or freshly merged copies.
 */
package jrun.servlet.metadata;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

import jrun.j2ee.metadata.SecurityRoleRefMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import solberel.util.XMLReader;
import solberel.xml.PersistenceContext;

/**
 * A web application's web.xml, with SERVER-INF/default-web.xml merged under it:
 * the application's servlets override the default ones of the same name, the
 * default mappings come first so that the application's mapping of the same
 * pattern replaces them, and the application's welcome files replace the default ones.
 */
public class WebAppMetaData extends ServerJ2EEMetaData {
    /**
     * Created up front, so getJRunMetaData never returns null and WebApplicationFactory can import
     * jrun-web.xml into it without a check.
     */
    private final JRunWebAppMetaData jrunMetaData = new JRunWebAppMetaData();
    private String displayName;
    private String description;
    /**
     * LinkedHashMap keeps document order; a param name repeated in the application replaces the
     * default value but keeps its first position.
     */
    private final Map contextParams = new LinkedHashMap();
    private final Map servlets = new LinkedHashMap();
    /**
     * Kept apart from servlets so that removeServlet can bring a shadowed default servlet back.
     */
    private final Map defaultServlets = new LinkedHashMap();
    private final List defaultMappings = new ArrayList();
    /**
     * Kept apart from defaultMappings so that getServletMappings can always list the default
     * mappings before the application's.
     */
    private final List mappings = new ArrayList();
    private final Map filters = new LinkedHashMap();
    private final List filterMappings = new ArrayList();
    private final List listeners = new ArrayList();
    /**
     * Keys are lowercased here and again on lookup, so "HTML" and "html" find the same type.
     */
    private final Map mimeTypes = new HashMap();
    private WelcomeFileListMetaData welcomeFileList;
    /**
     * Keys are mixed: an Integer for an error-code and a String for an exception-type, looked up
     * by the matching getErrorPage overload.
     */
    private final Map errorPages = new HashMap();
    private SessionConfigMetaData sessionConfig;
    private LoginConfigMetaData loginConfig;
    private final List securityConstraints = new ArrayList();

    /** Reads a web.xml; isDefault for SERVER-INF/default-web.xml, which is read first. */
    public void importXML(URL url, boolean isDefault) throws Exception {
        Element root = XMLReader.parse(url);
        // The display name and description come only from the application's descriptor; any in
        // default-web.xml are ignored.
        if (!isDefault) {
            displayName = XMLReader.text(root, "display-name");
            description = XMLReader.text(root, "description");
        }
        for (Iterator i = XMLReader.children(root, "context-param").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            contextParams.put(XMLReader.text(e, "param-name"), XMLReader.text(e, "param-value"));
        }
        for (Iterator i = XMLReader.children(root, "servlet").iterator(); i.hasNext();) {
            ServletMetaData s = readServlet((Element) i.next());
            (isDefault ? defaultServlets : servlets).put(s.getServletName(), s);
        }
        for (Iterator i = XMLReader.children(root, "servlet-mapping").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            String name = XMLReader.text(e, "servlet-name");
            for (Iterator p = XMLReader.texts(e, "url-pattern").iterator(); p.hasNext();)
                (isDefault ? defaultMappings : mappings).add(new ServletMappingMetaData(name, (String) p.next(), isDefault));
        }
        for (Iterator i = XMLReader.children(root, "filter").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            FilterMetaData f = new FilterMetaData();
            f.filterName = XMLReader.text(e, "filter-name");
            f.filterClass = XMLReader.text(e, "filter-class");
            f.initParams = readInitParams(e);
            // One map serves both files, so an application filter with the same name as a default
            // one replaces it.
            filters.put(f.filterName, f);
        }
        for (Iterator i = XMLReader.children(root, "filter-mapping").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            String name = XMLReader.text(e, "filter-name");
            for (Iterator p = XMLReader.texts(e, "url-pattern").iterator(); p.hasNext();)
                filterMappings.add(filterMapping(name, null, (String) p.next()));
            // Within one filter-mapping element, all url-pattern entries are added before the
            // servlet-name entries, whatever their order in the document.
            for (Iterator p = XMLReader.texts(e, "servlet-name").iterator(); p.hasNext();)
                filterMappings.add(filterMapping(name, (String) p.next(), null));
        }
        for (Iterator i = XMLReader.children(root, "listener").iterator(); i.hasNext();) {
            ListenerMetaData l = new ListenerMetaData();
            l.listenerClass = XMLReader.text((Element) i.next(), "listener-class");
            listeners.add(l);
        }
        for (Iterator i = XMLReader.children(root, "mime-mapping").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            // A later mime-mapping for the same extension replaces the earlier one,
            // case-insensitively, because the extension is lowercased before it is stored.
            mimeTypes.put(XMLReader.text(e, "extension").toLowerCase(), XMLReader.text(e, "mime-type"));
        }
        Element welcome = XMLReader.child(root, "welcome-file-list");
        // When the application has a welcome-file-list, its list replaces the default list as a
        // whole; without one, the default list stays.
        if (welcome != null) {
            welcomeFileList = new WelcomeFileListMetaData();
            welcomeFileList.welcomeFiles.addAll(XMLReader.texts(welcome, "welcome-file"));
        }
        for (Iterator i = XMLReader.children(root, "error-page").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            ErrorPageMetaData page = new ErrorPageMetaData();
            page.location = XMLReader.text(e, "location");
            String code = XMLReader.text(e, "error-code");
            // An error-code of "404" is stored under Integer 404 and found by getErrorPage(404). A
            // non-numeric code makes Integer.valueOf throw NumberFormatException, and
            // WebApplicationFactory wraps that in a DeploymentException.
            errorPages.put(code != null ? (Object) Integer.valueOf(code) : XMLReader.text(e, "exception-type"), page);
        }
        Element session = XMLReader.child(root, "session-config");
        if (session != null) {
            sessionConfig = new SessionConfigMetaData();
            String timeout = XMLReader.text(session, "session-timeout");
            // An empty or missing session-timeout leaves sessionTimeout null, even though a
            // session-config object now exists.
            if (timeout != null && timeout.length() > 0)
                sessionConfig.sessionTimeout = Integer.valueOf(timeout);
        }
        Element login = XMLReader.child(root, "login-config");
        // A login-config in the later file replaces the earlier one entirely, including its form
        // pages.
        if (login != null) {
            loginConfig = new LoginConfigMetaData();
            loginConfig.setAuthMethod(XMLReader.text(login, "auth-method"));
            loginConfig.setRealmName(XMLReader.text(login, "realm-name"));
            Element form = XMLReader.child(login, "form-login-config");
            if (form != null) {
                loginConfig.formLoginConfig = new FormLoginConfigMetaData();
                loginConfig.formLoginConfig.loginPage = XMLReader.text(form, "form-login-page");
                loginConfig.formLoginConfig.errorPage = XMLReader.text(form, "form-error-page");
            }
        }
        // Constraints from both files accumulate, with those of default-web.xml first.
        for (Iterator i = XMLReader.children(root, "security-constraint").iterator(); i.hasNext();)
            securityConstraints.add(readSecurityConstraint((Element) i.next()));
    }

    private static ServletMetaData readServlet(Element e) {
        ServletMetaData s = new ServletMetaData();
        s.setServletName(XMLReader.text(e, "servlet-name"));
        s.setServletClass(XMLReader.text(e, "servlet-class"));
        s.jspFile = XMLReader.text(e, "jsp-file");
        for (Iterator p = readInitParams(e).iterator(); p.hasNext();)
            s.addInitParam((InitParamMetaData) p.next());
        String load = XMLReader.text(e, "load-on-startup");
        // An empty load-on-startup counts as 0, so the servlet is loaded at startup; an absent one
        // leaves the value null and hasLoadOnStartup false.
        if (load != null)
            s.loadOnStartup = Integer.valueOf(load.length() == 0 ? "0" : load);
        List refs = XMLReader.children(e, "security-role-ref");
        // securityRoleRefs stays null when there are no refs, so getSecurityRoleRefs then returns
        // null rather than an empty iterator.
        if (!refs.isEmpty()) {
            s.securityRoleRefs = new ArrayList();
            for (Iterator r = refs.iterator(); r.hasNext();) {
                Element ref = (Element) r.next();
                s.securityRoleRefs.add(new SecurityRoleRefMetaData(XMLReader.text(ref, "role-name"), XMLReader.text(ref, "role-link")));
            }
        }
        return s;
    }

    /**
     * Returns a new list of the element's init-param pairs in document order, empty when there are
     * none.
     */
    private static List readInitParams(Element e) {
        List list = new ArrayList();
        for (Iterator i = XMLReader.children(e, "init-param").iterator(); i.hasNext();) {
            Element p = (Element) i.next();
            list.add(new InitParamMetaData(XMLReader.text(p, "param-name"), XMLReader.text(p, "param-value")));
        }
        return list;
    }

    private static FilterMappingMetaData filterMapping(String filterName, String servletName, String urlPattern) {
        FilterMappingMetaData m = new FilterMappingMetaData();
        m.filterName = filterName;
        m.servletName = servletName;
        m.urlPattern = urlPattern;
        return m;
    }

    /**
     * Builds a constraint from one element; the auth and user-data parts are set only when their
     * elements are present.
     */
    private static SecurityConstraintMetaData readSecurityConstraint(Element e) {
        SecurityConstraintMetaData c = new SecurityConstraintMetaData();
        for (Iterator i = XMLReader.children(e, "web-resource-collection").iterator(); i.hasNext();) {
            Element w = (Element) i.next();
            WebResourceCollectionMetaData web = new WebResourceCollectionMetaData();
            web.webResourceName = XMLReader.text(w, "web-resource-name");
            web.urlPatterns.addAll(XMLReader.texts(w, "url-pattern"));
            web.httpMethods.addAll(XMLReader.texts(w, "http-method"));
            c.webResourceCollections.add(web);
        }
        Element auth = XMLReader.child(e, "auth-constraint");
        if (auth != null) {
            c.authConstraint = new AuthConstraintMetaData();
            c.authConstraint.roleNames.addAll(XMLReader.texts(auth, "role-name"));
        }
        Element data = XMLReader.child(e, "user-data-constraint");
        if (data != null) {
            c.userDataConstraint = new UserDataConstraintMetaData();
            c.userDataConstraint.transportGuarantee = XMLReader.text(data, "transport-guarantee");
        }
        return c;
    }

    /** The jrun-web.xml model; present even when the application has no jrun-web.xml. */
    public Object getJRunMetaData() { return jrunMetaData; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public String getDescription() { return description; }
    /** context-param names to values, in document order. */
    public Map getContextParams() { return contextParams; }

    /** The application's servlet of that name, else the default one. */
    public ServletMetaData getServlet(String name) {
        ServletMetaData s = (ServletMetaData) servlets.get(name);
        // An application servlet wins; otherwise the default one of that name is returned, or null
        // when neither file defines it.
        return s != null ? s : (ServletMetaData) defaultServlets.get(name);
    }

    /**
     * Iterates a merged copy, so later addServlet or removeServlet calls do not affect an iterator
     * already handed out.
     */
    public Iterator getServlets() { return allServlets().values().iterator(); }

    /** Servlets with load-on-startup first, ascending, ties by name; then the others by name. */
    public Set getSortedServlets() {
        // The TreeSet treats a compare result of 0 as a duplicate; names are unique in the merged
        // map, so no servlet is lost. For example, init(0), admin(1), jsp(1) and file(none) sort
        // as init, admin, jsp, file.
        Set sorted = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                ServletMetaData s1 = (ServletMetaData) o1, s2 = (ServletMetaData) o2;
                if (s1.hasLoadOnStartup() != s2.hasLoadOnStartup())
                    return s1.hasLoadOnStartup() ? -1 : 1;
                // Both servlets have a load-on-startup or both lack one here; the hasLoadOnStartup
                // test keeps the -1 or negative values of servlets without one out of the
                // ordering, so those are ordered by name.
                if (s1.getLoadOnStartup() != s2.getLoadOnStartup() && s1.hasLoadOnStartup())
                    return s1.getLoadOnStartup() < s2.getLoadOnStartup() ? -1 : 1;
                return String.valueOf(s1.getServletName()).compareTo(String.valueOf(s2.getServletName()));
            }
        });
        sorted.addAll(allServlets().values());
        return sorted;
    }

    private Map allServlets() {
        // putAll on a name that already exists keeps the default servlet's position, so an
        // overriding application servlet takes that slot in the iteration order.
        Map all = new LinkedHashMap(defaultServlets);
        all.putAll(servlets);
        return all;
    }

    /**
     * Replaces any application servlet of the same name, and shadows a default one while it stays.
     */
    public void addServlet(ServletMetaData servlet) { servlets.put(servlet.getServletName(), servlet); }
    /** Removes the application's servlet only; a default one of that name shows again. */
    public void removeServlet(String name) { servlets.remove(name); }

    /** ServletMappingMetaData, those of default-web.xml first. */
    public Iterator getServletMappings() {
        // A new list is built on each call, with the default mappings first; matching code that
        // keeps the last match for a pattern therefore lets the application's mapping win.
        List list = new ArrayList(defaultMappings);
        list.addAll(mappings);
        return list.iterator();
    }

    /** The mime-mapping for an extension given without its dot. */
    public String getMimeType(String extension) {
        return (String) mimeTypes.get(extension.toLowerCase());
    }

    public Iterator getListeners() { return listeners.iterator(); }
    /** web.xml is not written back. */
    public PersistenceContext getPersistenceContext() { return null; }
    public SessionConfigMetaData getSessionConfig() { return sessionConfig; }
    public Iterator getFilterMappings() { return filterMappings.iterator(); }
    public FilterMetaData getFilter(String name) { return (FilterMetaData) filters.get(name); }
    /**
     * The string is matched exactly against exception-type texts; this performs no superclass
     * lookup.
     */
    public ErrorPageMetaData getErrorPage(String exceptionType) { return (ErrorPageMetaData) errorPages.get(exceptionType); }
    public ErrorPageMetaData getErrorPage(int errorCode) { return (ErrorPageMetaData) errorPages.get(Integer.valueOf(errorCode)); }
    public WelcomeFileListMetaData getWelcomeFileList() { return welcomeFileList; }
    public LoginConfigMetaData getLoginConfig() { return loginConfig; }
    public Iterator getSecurityConstraints() { return securityConstraints.iterator(); }
}
