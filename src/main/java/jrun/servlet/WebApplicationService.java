package jrun.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

import jrun.j2ee.J2EEModule;
import jrun.naming.JndiSecurityHelper;
import jrun.naming.NamingContext;
import jrun.servlet.jrpp.ProxyEndpoint;
import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ListenerMetaData;
import jrun.servlet.metadata.ServletMappingMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import jrun.servlet.metadata.jrunweb.PersistenceConfigMetaData;
import jrun.servlet.metadata.jrunweb.ReplicationConfigMetaData;
import jrun.servlet.metadata.jrunweb.SessionConfigMetaData;
import jrun.servlet.metadata.jrunweb.VirtualMappingMetaData;
import jrun.servlet.security.WebAppSecurity;
import jrun.servlet.security.WebAppSecurityService;
import jrun.servlet.session.Session;
import jrun.servlet.session.SessionService;

import solberel.kernel.ServiceException;
import solberel.logger.Logger;
import solberel.resource.Resource;
import solberel.resource.ResourceManager;
import solberel.resource.ResourceURLClassLoader;
import solberel.util.CompositeClassLoader;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.DynamicClassLoader;
import solberel.util.EncContextUtil;
import solberel.util.FastHashtable;
import solberel.util.FileUtils;
import solberel.util.GeneralizedURLDecoder;
import solberel.util.JRunURLClassLoader;
import solberel.util.JarUtils;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.xml.MetaDataException;
import solberel.xml.PersistenceContext;

/**
 * This class represents the logic to initialize and operate a Web applicaton 
 * within the JRun servlet engine.  The scope of this class is that of an 
 * individual web applicaton.
 */
public final class WebApplicationService extends J2EEModule 
        implements WebApplication {
    
    /** file system root e.g. /my/app */
    private String root; 
    
    /** The name of this WebApplicationService. */
    private String webAppName; 
    
    /** the URL path e.g. /myapp */
    private String contextPath; 
    
    /** the URL path including virtual host e.g. /my.host/myapp */
    private String wholeContextPath; 
    
    /** the servlet temp directory */
    private String tempDir;
    
    /** the dynamic class loader */
    private DynamicClassLoader dynClassLoader;
    
    /** the parent class loader */
    private ClassLoader parentClassLoader;
    
    /** the servlets and their class names */
    private FastHashtable servlets = new FastHashtable();

    /** The resource manager used by this application */
    protected ResourceManager resourceManager;

    /** The servlet engine. */
    protected ServletEngine servletEngine;

    /**The session service. */
    protected Session sessionService;
   
    /** the jrun.servlet.security.WebAppSecurity for this webapp */
    protected WebAppSecurity appSecurity;

    /** servlet mapping */
    private SortedSet servletMappings = new TreeSet(new ServletMappingComparator());
    
    /** Servlet context. */
    private JRunServletContext servletContext;
    
    private JRunWebAppMetaData jrunWebAppMetaData;

    private String uriCharacterEncoding = null;
    
    /** list of contextListeners */    
    private Vector contextListeners;
    
    /** list of contextAttributeListeners */    
    private Vector contextAttributeListeners;
    
    /** list of sessionListeners */    
    private Vector sessionListeners;
    
    /** list of sessionAttributeListeners */    
    private Vector sessionAttributeListeners;
    
    /** the filter manager */
    private FilterManager filterManager;
    
    /** check to see if the servlet has changed every n miliseconds */
    private long servletCheckInterval = 1500;
    

    /**
     * Creates a new WebApplicationService object.
     * @param webAppMetaData
     */
    public WebApplicationService(WebAppMetaData webAppMetaData)
    {
        // The parent loader is the context class loader of the thread that constructs the service,
        // not of the thread that later calls init.
        setJ2EEMetaData(webAppMetaData);
        // Use the currently thread's context class loader as the parent   
        // of the dynamic webapp class loader.        
        parentClassLoader = Thread.currentThread().getContextClassLoader();
    }
    
    /**
     * This is called when the WebApplicationService is initially started.
     *
     * @throws Exception if any problems occur
     */
    public void init () throws Exception
    {
        // Status sequence: init sets 1, start 2, postStart 3, stop 4 and then 5, destroy 0. stop
        // acts only at 3.
        updateStatus(1);
        // Start the necessary services.
        super.init();
        
        // set up jrun web.xml meta information
        jrunWebAppMetaData = (JRunWebAppMetaData) 
                getWebAppMetaData().getJRunMetaData();
        uriCharacterEncoding = jrunWebAppMetaData.getUriCharacterEncoding();
        
        // jrun config variable substitution
        // the properties contain the substitution values.
        jrunWebAppMetaData.substituteVariables(getServerProperties());
        
        // Both sub-services are registered under names built from getName(). They are initialized
        // and started later: security in start, sessions in postStart.
        appSecurity = new WebAppSecurityService();
        appSecurity.setParentService(this);
        addService(appSecurity, new ObjectName("ServletEngineService."+getName()+":service=WebAppSecurityService"));
        sessionService = new SessionService();
        sessionService.setParentService(this);
        addService(sessionService, new ObjectName("ServletEngineService."+getName()+":service=SessionService"));

        // start virtual path resource manager
        resourceManager = getResourceManager(getWebAppRoot());
        Map vmap = jrunWebAppMetaData.getVirtualPathMappings();
        if (vmap != null) {
            Iterator iterator = vmap.keySet().iterator();
            while (iterator.hasNext()) {
                String virtualDir = (String) iterator.next();
                String systemPath = (String) vmap.get(virtualDir);
                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(
                        RB.getString(
                            this,
                            "WebApplicationService.VirtualMapping",
                            virtualDir,
                            systemPath));
                }
            }
        }
        // The map is passed on even when null. The servlet context must exist before
        // createClassLoader, which reads /WEB-INF resources through it.
        resourceManager.setVirtualMappings(vmap);
        // Create servlet context and set attributes.
        getServletContext();
        
        //create the classloader
        createClassLoader();   
    }
    
    /**
     * This is called when the WebApplicationService is started.
     *
     * @throws Exception if any problems occur
     */
    public void start () throws Exception
    {
        updateStatus(2);
        
        // Configure the WebApplication.
        if (getWebAppName() == null) {
            throw new ServiceException(
                RB.getString(this, "WebApplicationService.NoName"));
        }
        if (getWebAppRoot() == null) {
            throw new ServiceException(
                RB.getString(this, "WebApplicationService.NoRoot"));
        }
        // A root context stored as "" passes; only a null path fails.
        if (getContextPath() == null)  {
            throw new ServiceException(
                RB.getString(this, "WebApplicationService.NoPath"));
        }
        
        // Find the ServletEngine and get the ServletEngine instance.
        ObjectInstance server = findObjectInstance("ServletEngineService", true);
        // servletEngine must be set before postStart and getMimeType use it.
        servletEngine = (ServletEngine) invokeMethod(
            server.getObjectName(),"getServletEngine",null,null);
        
        // Make sure the servlet context exists.
        getServletContext();
        
        // appSecurity is passed to FilterManager.create, so it is started first. Listeners are
        // loaded through getClassLoader(), which init has already set.
        addWebXmlServletMappings();
        initListeners();
        
        // Start the appSecurity service.
        appSecurity.init();
        appSecurity.start();
        
        // create the filter manager
        filterManager = FilterManager.create(
            servletContext, getWebAppMetaData(), appSecurity, getLogger(), 
            getClassLoader());
        
        // start all services
        super.start();

        String appDisplayName = getWebAppMetaData().getDisplayName();
        String appDescription = getWebAppMetaData().getDescription();
        if(appDisplayName != null)
        {
            String desc = "";
            if(appDescription != null) 
                desc = "- " + appDescription;
            
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(
                    RB.getString(
                        this,
                        "WebApplicationService.StartingWebApp",
                        getWebAppName(),
                        appDisplayName,
                        desc));
            }
        }
        
        // output appropriate warnings
        
        boolean reload = getReload().booleanValue();
        if (reload)
        {
            Logger logger = getLogger();
            if (logger.isWarningEnabled())
                logger.logWarning(RB.getString(this, "WebApplicationService.WarnReload", this.webAppName));
        }
        
        boolean compile = getCompile().booleanValue();
        if (compile)
        {
            Logger logger = getLogger();
            if (logger.isWarningEnabled())
                logger.logWarning(RB.getString(this, "WebApplicationService.WarnCompile", this.webAppName));
        }
    }

    /**
     * Complete the state change. To be called remotely after start is called.
     *
     * @throws Exception if the application could not come up.
     */
    public void postStart() throws Exception {
    	// Run with the web application's class loader as the thread's
    	// context class loader, and restore the original one afterwards.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    	try 
    	{
    		// ENC setup, session start and servlet preload all run with the webapp loader as
    		// context class loader. The finally block restores the caller's loader even on
    		// failure.
    		Thread.currentThread().setContextClassLoader(getClassLoader());
	        initializeENC();

	        // Init and start the session service .
	        sessionService.init();
	        sessionService.start();
	        sessionService.setClassLoader(getClassLoader());

	        WebAppMapping mapping = new WebAppMapping();
	        mapping.setPath(getWholeContextPath());
	        mapping.setTarget(getWebAppName());
	        mapping.setWebApplication(this);
			servletContext.start();
			preloadServlets();
	        // The engine receives the mapping only after the context is started and servlets are
	        // preloaded. If an earlier step throws, no mapping is registered and the status stays
	        // below 3.
	        servletEngine.setWebAppMapping(mapping);
	        updateStatus(3);
    	} 
    	finally 
    	{
    		Thread.currentThread().setContextClassLoader(originalClassLoader);
    	}
    }
    
    /**
     * This is called when the WebApplicationService is stopped.
     *
     * @throws Exception if any problems occur
     */
    public void stop () throws Exception 
    {
        // Only an application that finished postStart is stopped. Calling stop again, or before
        // postStart, does nothing.
        if(getStatus() != 3){
            return;
        }
        updateStatus(4);
        // Destroy all servlets.
        Servlet s;
        
        Enumeration enumeration = servlets.elements();
        while(enumeration.hasMoreElements()) 
        {
            s = ((ServletHolder)enumeration.nextElement()).servlet;
            // A servlet may throw from destroy(); log it and go on
            // with the remaining servlets.
            try { s.destroy(); } 
			catch (Exception ex) { getLogger().logError(ex); }
        }
        // Clearing the table makes any later loadServlet create fresh instances.
        servlets.clear();

        if (filterManager != null) {
            filterManager.destroy();
            filterManager = null;
        }
        
        sessionService.stop();
        appSecurity.stop();
        super.stop();
        if (servletContext != null) {
            servletContext.stop();
            servletContext = null;
        }
        // Listener lists are cleared last, after servletContext.stop(). The listener getters
        // return null from then on.
        destroyListeners();
        
        updateStatus(5);
    }
    
    public void destroy() throws Exception {
        super.destroy();
        getLogger().logInfo(RB.getString(this, "WebApplicationService.RemovingService", getName()));
        removeService(sessionService);
        removeService(appSecurity);
        sessionService.destroy();
        appSecurity.destroy();
        // The naming environment is removed by class loader, so this must use the same loader that
        // was current during initializeENC.
        NamingContext.removeEnc(getClassLoader());
        ObjectInstance objectInstance = findObjectInstance("ServletEngineService", true);
        Object[] params = new Object[] { this };
        String[] types = new String[] {"solberel.kernel.ServiceMBean"};
        // Unregisters this application from the ServletEngineService. The types array selects the
        // removeService variant taking a ServiceMBean.
        invokeMethod(objectInstance.getObjectName(), "removeService", params, types);
        updateStatus(0);
    } 

    /**
     * Get the description of a web application.
     * 
     * @return the description of a web application
     */
    public String getDescription()
    {
        return getWebAppMetaData().getDescription();
    }    

    /**
     * Set the display name of a web application.
     * 
     * @param displayName the display name of a web application
     */
    public void setDisplayName(String displayName)
    {
        getWebAppMetaData().setDisplayName(displayName);
    }
    
    /**
     * Get the display name of a web application.
     * If the display name is not set, the name is returned.
     * 
     * @return the display name of a web application
     */
    public String getDisplayName()
    {
        // Falls back to getName() when no display name is set.
        String display_name = getWebAppMetaData().getDisplayName();
        if (display_name == null)
            display_name = getName();
        return display_name; 
    }    

    /**
     * Sets the servlet check interval, in milliseconds.  Every n milliseconds
     * all servlets will be checked to see if they have changed.  If they 
     * have changed, the servlets are reloaded.
     */
    public void setServletCheckInterval (long ms)
    {
        // A negative interval turns off change checks for servlets already loaded. An interval of
        // 0 checks on every load.
        this.servletCheckInterval = ms;
    }
    
    /**
     * Get the servlet check interval, in milliseconds.  Every n milliseconds
     * all servlets will be checked to see if they have changed.  If they 
     * have changed, the servlets are reloaded.
     */
    public long getServletCheckInterval()
    {
        return this.servletCheckInterval;
    }
    
    /**
     * Set the name of this application.
     */
    public void setWebAppName (String webAppName)
    {
        this.webAppName = webAppName;
    }
        
    /**
     * Get the name of this application.
     */
    public String getWebAppName() { return this.webAppName; }
    
    /**
     * Set the temp directory.
     */
    void setTempDir(String path) { tempDir = path; }

    /**
     * Set the context root for this app, such as /foo/bar.
     */
    public void setContextPath (String path)
    {
        // The root context is stored as "" and a missing leading slash is added, so "/" becomes ""
        // and "myapp" becomes "/myapp". A null path throws NullPointerException.
        if (path.equals("/"))
            path = "";
        
        if (!path.startsWith("/")) {
            if (!path.equals(""))
                path = "/" + path;
        }
        
        // Both fields start with the same value. Only contextPath is shortened below, when the
        // path carries a host.
        this.contextPath = path;
        this.wholeContextPath = path;
        
        JRunWebAppMetaData m = (JRunWebAppMetaData)
                getWebAppMetaData().getJRunMetaData();
        m.setFoundContextRoot(path);
        
        ServletMapping s = new ServletMapping();
        s.setPath(path);
        String host = s.getHost();
        // The first host length + 2 characters are dropped. If the path is "/my.host/myapp" and
        // the host is "my.host" (7 characters), substring(9) leaves "myapp", which then becomes
        // "/myapp". wholeContextPath keeps "/my.host/myapp".
        if (host != null && host.length() > 0)
        {
            // Truncate the full path including the host.
            contextPath = contextPath.substring(host.length()+2);
            
            if (!contextPath.startsWith("/")) {
                if (!contextPath.equals(""))
                    contextPath = "/" + contextPath;
            }       
        }            
    }
    /**
     * Get the context root for this app, such as /foo/bar/myhost.
     */
    public String getWholeContextPath() { return this.wholeContextPath; }

    /**
     * Set the context root for this app, such as /foo/bar/myhost.
     */
    public void setWholeContextPath(String contextRoot)
    {
        // Only the metadata's context root is written. The wholeContextPath field returned by
        // getWholeContextPath is set by setContextPath.
        jrunWebAppMetaData.setContextRoot(contextRoot);
    }

    /**
     * Get the context root for this app, such as /foo/bar.
     */
    public String getContextPath() { return this.contextPath; }
    

    /**
     * Set the root file path for this app, such as /usr/local/apps/myapp.
     */
    public void setWebAppRoot (String root) { this.root = root; }
    
    /**
     * Get the root file path for this app, such as /usr/local/apps/myapp.
     */ 
    public String getWebAppRoot() { return this.root; }
    
    /**
     * Get the servlet engine for this app.
     */
    public ServletEngine getServer() { return servletEngine; }
        
    /**
     * Get the URL character set encoding
     */
    
    public String getUriCharacterEncoding()
    {
        return uriCharacterEncoding;
    }
    
    /**
     * Turn on/off dynamic class reloading.
     */
    public java.lang.Boolean getReload()
    {
        Boolean reload = jrunWebAppMetaData.getReload();
        // An unset value in jrun-web metadata reads as FALSE.
        return (reload == null) ? Boolean.FALSE : reload; 
    }    
    public void setReload(java.lang.Boolean reload)
    {
        jrunWebAppMetaData.setReload(reload);
    }
    

    /**
     * Persist the webapps web.xml.
     */
    public void persistWebXML() throws RemoteException {
        // Metadata errors are reported with the root cause's message. A missing persistence
        // context also becomes a RemoteException.
        PersistenceContext persistence = getWebAppMetaData() .getPersistenceContext();
        if (persistence != null) {
            try {
                persistence.persist();
            } catch (MetaDataException mde) {
                throw new RemoteException (mde.getRootCause()
                        .getLocalizedMessage());
            } catch (Exception e) {
                throw new RemoteException(e.getLocalizedMessage());
            }         
        } else
            throw new RemoteException(RB.getString(this, "WebApplicationService.CouldNotPersistWebXML"));
    }
    
    /**
     * Persist web application's jrun-web.xml.
     */
    public void persistJRunWebXML() throws RemoteException {
        PersistenceContext persistence;
        
        persistence = jrunWebAppMetaData .getPersistenceContext();
        if (persistence != null) {
            try {
                persistence.persist();
            } catch (MetaDataException mde) {
                throw new RemoteException (mde.getRootCause()
                        .getLocalizedMessage());
            } catch (Exception e) {
                throw new RemoteException(e.getLocalizedMessage());
            }
        } else
            throw new RemoteException(RB.getString(this, "WebApplicationService.CouldNotPersistJRunWebXML"));
    }
    
    /**
     * Get - Turn on/off automatic recompilation of source files.
     */
    public java.lang.Boolean getCompile()
    {
        Boolean compile = jrunWebAppMetaData.getCompile();
        // An unset value in jrun-web metadata reads as FALSE.
        return (compile == null) ? Boolean.FALSE : compile; 
    }    
    public void setCompile(java.lang.Boolean compile)
    {
        jrunWebAppMetaData.setCompile(compile);
    }
    
    /**
     * Return session persistence setting, default is true
     */
    public Boolean getSessionPersistence()
    {
        // Defaults to TRUE when no persistence config exists. Otherwise the config's active value
        // is returned as is.
        Boolean persistence = Boolean.TRUE;
        PersistenceConfigMetaData persistenceConfig = SessionConfigMetaData.getPersistenceConfig(jrunWebAppMetaData,false);
        if (persistenceConfig != null)
            persistence = persistenceConfig.getActive();
        return persistence;
    }
    
    public void setSessionPersistence(Boolean persistence)
    {
        PersistenceConfigMetaData persistenceConfig = SessionConfigMetaData.getPersistenceConfig(jrunWebAppMetaData,true);
        persistenceConfig.setActive(persistence);
    }

    public Boolean getSessionReplication()
    {
        // Defaults to FALSE when no replication config exists.
        Boolean replicate = Boolean.FALSE;
        ReplicationConfigMetaData replicationConfig = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData,false);
        if (replicationConfig != null)
            replicate = replicationConfig.getActive();
        return replicate;
    }
    
    public void setSessionReplication(Boolean replicate)
    {
        ReplicationConfigMetaData replicationData = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData,true);
        replicationData.setActive(replicate);
    }

    public List getSessionReplicationBuddies()
    {
        List buddies = null;
        ReplicationConfigMetaData replicationConfig = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData,false);
        if (replicationConfig != null)
            buddies = replicationConfig.getBuddyNames();
        // Never returns null: an empty list is returned when nothing is configured.
        if (buddies == null)
            buddies = new ArrayList();
        return buddies;
    }    
    public void setSessionReplicationBuddies(List buddies) 
    {
        ReplicationConfigMetaData replicationData = SessionConfigMetaData.getReplicationConfig(jrunWebAppMetaData,true);
        replicationData.setBuddyNames(buddies);
    }    

    public String getDocumentRoot() 
    {
        VirtualMappingMetaData mapping = jrunWebAppMetaData.getVirtualMapping("/");
        return mapping==null? null:mapping.getSystemPath();
    }
    
    public void setDocumentRoot(String documentRoot)
    {
        // Replaces any existing "/" mapping, which is the one getDocumentRoot reads.
        jrunWebAppMetaData.removeVirtualMapping("/");
        VirtualMappingMetaData vm = new VirtualMappingMetaData();
        vm.setResourcePath("/");
        vm.setSystemPath(documentRoot);
        jrunWebAppMetaData.addVirtualMapping(vm);        
    }
    
    
    /**
     * Sets whether directory browsing is enabled. 
     * This is achieved by updating the FileServlet entry in web.xml.
     */
    public void setDirectoryBrowsing(java.lang.Boolean directoryBrowsing)
    {
        // A null value leaves the settings unchanged.
        if (directoryBrowsing == null)
            return;
        String dirBrowse = directoryBrowsing.toString();
        createFileServlet(dirBrowse);
    }
    
    private void createFileServlet(String dirBrowse) {
        WebAppMetaData webData = getWebAppMetaData();
        // The entry is rebuilt from scratch, so init params other than browseDirs are dropped.
        webData.removeServlet("FileServlet");
        ServletMetaData servletData = new ServletMetaData();
        servletData.setServletName("FileServlet");
        servletData.setServletClass("jrun.servlet.file.FileServlet");
        servletData.setDescription("This servlet may override a corresponding FileServlet in " +
            "SERVER-INF/default-web.xml.If removed, the servlet in default-web.xml will be used.");
        servletData.addInitParam(new InitParamMetaData("browseDirs", dirBrowse));
        webData.addServlet(servletData);
    }
    
    /**
     * Disables access to files by replacing the FileServlet in the web.xml
     * with a ForbiddenServlet.
     */
    private void createForbiddenFileServlet() {
        WebAppMetaData webData = getWebAppMetaData();
        webData.removeServlet("FileServlet");
        ServletMetaData servletData = new ServletMetaData();
        servletData.setServletName("FileServlet");
        servletData.setServletClass("jrun.servlet.ForbiddenServlet");
        servletData.setDescription("This servlet may override a corresponding FileServlet in " +
            "SERVER-INF/default-web.xml.If removed, the servlet in default-web.xml will be used.");
        webData.addServlet(servletData);
    }
    
    /**
     * Determines if directory browsing is enabled.
     */
    public java.lang.Boolean getDirectoryBrowsing()
    {
        Boolean browseDirs = Boolean.FALSE;        
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        if (servletData != null)
        {
            InitParamMetaData initParam = servletData.getInitParam("browseDirs");
            if (initParam != null)
                browseDirs = Boolean.valueOf(initParam.getParamValue());
        }
        return browseDirs;
    }
    
    /**
     * Turns file serving on and off by adding the FileServlet or replacing
     * it with a ForbiddenServlet in the web application's web.xml.
     */
    public void setFileServing(java.lang.Boolean enable)
    {
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        // enable must not be null. True keeps an existing FileServlet, including its browseDirs
        // value, and otherwise installs one with browsing on. False always installs
        // ForbiddenServlet.
        if (enable.booleanValue()) {  
            // create if not already enabled
            if (servletData == null || !"jrun.servlet.file.FileServlet".equals(servletData.getServletClass()))
                createFileServlet("true");
        }
        else {
            // disable by putting in forbidden servlet
            createForbiddenFileServlet();
        }
    }
    
    /**
     * Determines if file serving is enabled.
     */
    public java.lang.Boolean getFileServing()
    {
        boolean fileServe = false;
        WebAppMetaData webData = getWebAppMetaData();
        ServletMetaData servletData = webData.getServlet("FileServlet");
        if (servletData != null)
        {
            // True only when the entry's class is exactly jrun.servlet.file.FileServlet.
            fileServe = "jrun.servlet.file.FileServlet".equals(servletData.getServletClass());
        }
        return new Boolean(fileServe);
    }
    
   /**
    * If any servlets are specified to <load-on-startup/>,
    * they are preloaded here, in the order of the
    * load-on-startup value. 
    * 
    * @throws ServletException
    */
    protected void preloadServlets() throws ServletException {
        Set servlets = getWebAppMetaData().getSortedServlets();
        for (Iterator iterator = servlets.iterator(); iterator.hasNext();) {
            ServletMetaData servlet = (ServletMetaData) iterator.next();
            // The loop stops at the first servlet without load-on-startup. Any servlet that
            // getSortedServlets places after it is not preloaded, even if it has the setting.
            if (!servlet.hasLoadOnStartup())
                break;
            String sname = servlet.getServletName();
           
            // If a servlet has load-on-startup but no servlet class then
            // do not try to preload it since it is invalid.
            if (servlet.getServletClass() != null) {
               // Failures are logged per servlet and never stop the loop or postStart.
               try {
					// loadServlet returns null when no class name is known or the class was not
					// found.
					Servlet s = loadServlet(sname, getServletAlias(sname));
					if (s == null) {
						getLogger().logError(
							RB.getString(
								this,
								"WebApplicationService.ErrorPreloadingServlet",
								sname));
					}
              } catch (UnavailableException ue) {
					getLogger().logError(
						RB.getString(
							this,
							"WebApplicationService.ErrorPreloadingServlet",
							sname),
						ue);
              } catch (Throwable t) {
					getLogger().logError(
						RB.getString(
							this,
							"WebApplicationService.ErrorPreloadingServlet",
							sname),
						t);
               }
            }
        }
    }

    protected void addWebXmlServletMappings(){
        WebAppMetaData webMetaData = getWebAppMetaData();
        for (Iterator mappings = webMetaData.getServletMappings(); mappings.hasNext();) {
            ServletMappingMetaData smap = (ServletMappingMetaData)mappings.next();
            String servletName = smap.getServletName();
            // The target is the servlet class; JSPServlet for a servlet declared without a class;
            // or the name itself when no such servlet is declared.
            String className = getServletAlias(servletName);
            ServletMapping mapping = new ServletMapping();
            mapping.setName(servletName);
            mapping.setPath(smap.getURLPattern());
            mapping.setTarget(className);
            mapping.setServlet(isServlet(servletName));
            mapping.setDefault(smap.isDefault());      
            setServletMapping(mapping);
        }
    }   
    
    /**
     * Returns a JRunRequestDispatcher for the given URL.
     * Allows for dynamic mappings.
     */
    public JRunRequestDispatcher getDispatcher(String uri, String queryString)
    {
        // Note: all backslashes must be converted to forward slashes
        uri = uri.replace('\\', '/');
        // The uri must begin with the context path. With context "/myapp", "/myapp/a/b" gives
        // "/a/b", and "/myapp" gives "", which does not start with "/" and is redirected. A uri
        // shorter than the context path throws StringIndexOutOfBoundsException, which is not
        // caught here.
        String appPath = uri.substring(getContextPath().length());
        JRunRequestDispatcher rd;

        // If requesting a path outside of webapp context, send a redirect.
        try {
            if (!appPath.startsWith("/"))
                rd = getServletDispatcher(appPath, RedirectServlet.class);
            else {
                // The dispatcher gets both the raw appPath and its decoded form. The legality
                // check below runs on the dispatcher's servletPath, not on appPath.
                String decodedUri = GeneralizedURLDecoder.decode(appPath, uriCharacterEncoding);
                rd = new JRunRequestDispatcher(getContextPath(),appPath,decodedUri,
                                                 queryString,this, appSecurity, getFilterManager());

                // handle special forbidden paths
                if (!pathIsLegal(rd.servletPath)) {
                    rd = getServletDispatcher(appPath, ForbiddenServlet.class);
                }
            }
        }
        catch(IllegalArgumentException iae) {
            // the path could not be handled; answer with not found
            rd = getServletDispatcher(appPath, NotFoundServlet.class);            
        }
        return rd;
    }

    protected boolean pathIsLegal(String decodedUri)
    {
        // Returns false when the path is "/WEB-INF" or "/META-INF", in any letter case, either
        // alone or followed by '/' or '\'. For example, "/web-inf/lib/x.jar" and "/META-INF" are
        // refused, while "/WEB-INFO" and "/x/WEB-INF" pass. A null path throws
        // IllegalArgumentException, which getDispatcher turns into a NotFoundServlet dispatcher.
        if (decodedUri == null)
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNullError"));           

        // disallowed path check.
        if ( !(
                (decodedUri.regionMatches(true, 0, "/WEB-INF", 0, 8)
                    &&
                ((decodedUri.length() == 8) || (decodedUri.charAt(8) == '/') ||
                (decodedUri.charAt(8) == '\\')))
                             ||
                (
                       (decodedUri.regionMatches(true, 0, "/META-INF", 0, 9))
                            &&
                      (
                          (decodedUri.length() == 9) ||
                           (decodedUri.charAt(9) == '/') ||
                           (decodedUri.charAt(9) == '\\')
                          )
                  )
                ) )
            return true;
        else
            return false;
    }
    
    /**
     * Gets this servlet's compiled class name.
     *
     * @param name the mapping, classpath, resource, or servlet name
     * @return the servets compiled class name
     */
    public String getServletAlias(String name){
        String alias = name;
        ServletMetaData servlet = getWebAppMetaData().getServlet(name);
        if (servlet != null) {
            alias = servlet.getServletClass();
            // A servlet declared without a class is served by jrun.jsp.JSPServlet. An undeclared
            // name is returned unchanged.
            if (alias == null)
                alias = "jrun.jsp.JSPServlet";
        }
        return alias;
    }
    
    protected boolean isServlet(String name){
        boolean isServlet = false;
        ServletMetaData servlet = getWebAppMetaData().getServlet(name);
        // True only for a declared servlet that names a class.
        if (servlet != null)
            if (servlet.getServletClass()!= null)
                isServlet = true;
        return isServlet;
    }
    
    public WebApplication getWebApplication(){ return this; }
    
    public ServletEngine getServletEngine(){ return servletEngine;}
    
    /**
     * Get the mime type for this file name.
     *
     * @param name the file name
     * @return the mime type
     */
    public String getMimeType(String name){
        // The application's extension mappings win over the engine's.
        String type = getWebAppMetaData().getMimeType(FileUtils.getExtension(name));
        if(type == null)
            type = servletEngine.getMimeType(name);
        return type;
    }
    
    /**
     * Add a servlet mapping to this application, or update the
     * existing mapping with the same path.
     */
    public void setServletMapping(ServletMapping mapping){
        boolean addIt = true;
        String urlPattern = mapping.getPath();
        if (urlPattern != null){
            if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*")) {
                mapping.setPath("/" + urlPattern);
            }
        }
        for (Iterator iterator = servletMappings.iterator();iterator.hasNext();){
            ServletMapping m = (ServletMapping)iterator.next();
            // A mapping with the same path is updated in place rather than added, so each path
            // appears once. In that case the caller's mapping object is not stored.
            if (m.getPath().equals(mapping.getPath())){
                m.setName(mapping.getName());
                m.setTarget(mapping.getTarget());
                m.setServlet(mapping.isServlet());
                m.setDefault(mapping.isDefault());
                addIt = false;
                break;
            }
        }
        if (addIt)
            servletMappings.add(mapping);
    }

    /**
     * Get all servlet mappings associated with this application.
     *
     * @return the servletMappings
     */
    public Set getServletMappings(){
        return servletMappings;
    }

    /**
     * This method takes the given uri string and returns the Resource
     * if it finds one.  It checks web application resources and any vpath 
     * mappings for it's resolution.
     */
    public Resource getResource(String path)
    {
        Resource r = resourceManager.getResource(path);
        if (r == null)
        {
            ServletConnection sc = ServletConnection.getCurrent();
            // The fallback through the connection's real path applies only to ProxyEndpoint
            // connections and only for the root context "".
            if (sc != null && sc instanceof ProxyEndpoint && contextPath.equals(""))
            {
                path = sc.getRealPath(path);
                if (path != null)
                    r = resourceManager.getAbsoluteResource(path);
            }
        }
        return r;
    }
    
    /**
     * This method takes the given uri string and returns an InputStream
     * if it finds one.  It checks web application resources and any vpath 
     * mappings for it's resolution.
     */
    public InputStream getResourceAsStream(String path) throws IOException
    {
        InputStream in = null;  
        Resource r = getResource(path);
        if(r != null)
            in = r.getInputStream();
        return in;
    }
    
    /**
     * This variant passes no FilterManager. getFilteredDispatcher passes this application's
     * filterManager.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        return getRequestDispatcher(path, null);
    }

    public RequestDispatcher getFilteredDispatcher(String path) {
        return getRequestDispatcher(path, filterManager);
    }
    
    /**
     * This method returns a RequestDispatcher for the resource specified by
     * the given path string.
     * @exception IllegalArgumentException
     * @param path
     * @return requestDispatcher
     */
    private RequestDispatcher getRequestDispatcher(String path, FilterManager manager) 
    {
        JRunRequestDispatcher rd = null;
        if (path == null)
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNullError"));
        
        // Paths must be context-relative with a leading slash. A null or relative path throws
        // IllegalArgumentException.
        if (!path.startsWith("/"))
            throw new IllegalArgumentException(RB.getString(this, "WebApplicationService.UriNoLeadingSlashError"));
            
        rd = new JRunRequestDispatcher(getContextPath(), path, this, appSecurity , manager);
        
        if (rd.getTarget() == null)
        {
            // No target for this path: return null rather than throwing.
    	    return null;
        }
        return rd;
    }
    
    /**
     * This method returns a named dispatcher for the servlet specified by
     * the given name string.
     * @param servletName 
     * @return requestDispatcher
     */
    public RequestDispatcher getNamedDispatcher(String servletName)
    {
        // A null name, or a name with no target, gives null.
        if (servletName == null) return null;

        JRunRequestDispatcher rd;
        rd = new JRunNamedDispatcher(getContextPath(), servletName, this, appSecurity);
        if (rd.getTarget() == null)
            rd = null;
        return rd;
    }
    
    
    /**
     * Returns a JRunRequestDispatcher for the given servlet class and 
     * servlet path.
     * Allows for dynamic mappings.
     */
    public JRunRequestDispatcher getServletDispatcher(String uri,Class servletClass)
    {
        return new JRunRequestDispatcher(getContextPath(), uri, servletClass, this, appSecurity);
    }
    
    /**
     * Returns the Class of the given class name, loaded through the
     * web application's class loader, or null if it is not found.
     */
    public Class loadClass(String name) {
        Class c = null;
        try {
            c = getClassLoader().loadClass(name);
        } 
        catch (ClassNotFoundException ex){
            Logger logger = getLogger();
            if (logger.isDebugEnabled()) {
                logger.logDebug(ex.getMessage(), ex);
            } else {
                logger.logInfo(ex.getMessage());
            }
        }
        return c;
    }
    
    public Session getSessionService() { return sessionService; }
        
    /**
     * loadServlet will load the named class and initiate it with
     * the given servlet name.
     * It will return null if the servlet name doesnt
     * correspond to a valid servlet or if the servlet class
     * couldnt be loaded.
     *
     * If you need to load a servlet from another service, make sure you
     * set the thread to the context class loader of the webapp that the servlet
     * is destined for.
     *
     * @param className what class to load; an already loaded servlet keeps its own class name
     */
    public Servlet loadServlet(String servletName, String className) throws IOException, ServletException {
        
        // A null name yields null rather than an exception.
        if (servletName == null) return null;
        
        // Make sure the servletName is clean: collapse duplicate slashes and dots.
        servletName = StringUtils.removeDuplicates(servletName,'/');
        servletName = StringUtils.removeDuplicates(servletName,'.');
        
        ServletHolder holder = ((ServletHolder)(servlets.get(servletName)));
        Servlet servlet = null;
        
        // An already loaded servlet keeps the class name it was first loaded with. The className
        // argument only counts the first time a name is loaded.
        if (holder != null){
            servlet = holder.servlet;
            className = holder.servletClassName;
        }
        
        // need the class name in order to be able to do anything
        if (className == null) return null;
        
        // are we really interested in finding out if the servlet has changed or not?
        if (servlet != null && servletCheckInterval < 0) return servlet;
                
        long now = System.currentTimeMillis();
        boolean newClass = false;
        Class servletClass = null;
        
        // if no dynamic class loader, then check to see if we've loaded the servlet yet
        if (dynClassLoader == null) {
            // Without a dynamic class loader, a servlet is loaded once and never checked again. A
            // cached servlet leaves newClass false and is returned unchanged.
            if (servlet == null) {
                newClass = true;
                servletClass = loadClass(className);
            }
        }
        // if dynamic class loader then it should be used to load the class because
        // that's what have the dynamic servlet reloading support
        else {
            if (holder != null) {
                // Class checks are throttled per servlet. With the default interval of 1500 ms, a
                // holder last checked at t = 10 000 is not checked again before t = 11 500. With
                // an interval of 0 the class is looked up on every call while the clock moves
                // forward.
                if (now - holder.lastCheckTime < servletCheckInterval)
                    // give them the same servletClass as before.. don't bother checking for new one        
                    servletClass = servlet.getClass();
                else {
                    servletClass = loadClass(className);
                    holder.lastCheckTime = now;
                }
            }
            // no servlet holder - we have to load it
            else
                servletClass = loadClass(className);

            // the class is new if:
            // (a) servlet is null
            // (b) servletClass is not the same as the servlet class
            newClass = servlet == null || servletClass != servlet.getClass();
            
            // compare to servlet in servlet pool
            if (newClass && servlet != null && servlet instanceof JRunServletPool) {
                // A SingleThreadModel servlet is held as a JRunServletPool, so the loaded class
                // must be compared with the pooled servlet's class, not the pool's. Otherwise
                // every check would count as a change.
                JRunServletPool pool = ((JRunServletPool) servlet);
                newClass = servletClass != pool.getServlet().getClass();
            }
        }
        
        // A null servletClass means loadClass did not find the class. Nothing is created then, and
        // the current servlet, or null, is returned.
        if (newClass && servletClass != null) {
            try {
                servlet = (Servlet)servletClass.newInstance();

                // The pool wrapper, not the bare instance, is what gets initialized, stored in the
                // holder and returned.
                if (servlet instanceof SingleThreadModel)
                    servlet = new JRunServletPool(10, servlet, servletClass);
            
            } catch (Exception ie) {
                // Any failure to instantiate, including a class that does not implement Servlet,
                // surfaces as a ServletException carrying the servlet name.
                throw new ServletException(servletName,ie); 
            }
            
            // init the servlet
            ServletConfig config = new JRunServletConfig(this, servletName);
            servlet.init(config);
            // The old instance is destroyed only after the new one's init succeeded. If init
            // throws, the old holder stays in the table and is returned by later calls.
            if (holder != null) holder.servlet.destroy();
            holder = new ServletHolder();
            holder.servlet = servlet;
            holder.servletClassName = className;
            holder.lastCheckTime = now;
            // The table is keyed by the normalized name, so names that differ only in repeated
            // slashes or dots share one entry.
            servlets.put(servletName, holder);
            
            // hook up the servlet to this context.
            if (servlet instanceof WebAppServlet)
                ((WebAppServlet)servlet).setWebApplication(this);
        }
        
        return servlet;
    }
    
    /**
     *
     * This method creates the ClassLoader for this web application
     */
    protected void createClassLoader(){  
        
        /* create a list of all urls to be in the class path for this classloader
           add in all the urls here, and then finally create the class loader
           at the end of this method */
        ArrayList list = new ArrayList();
        
        // Add the paths to the classes directory and all Jar and Zip archives under the lib folder
        final File root = new File(getWebAppRoot());
	try {
	    // URL order is: JarUtils classpath URLs, then /WEB-INF/classes/, then .jar and .zip files
	    // in /WEB-INF/lib/. The same URL can appear twice. A malformed root URL is logged, and the
	    // other sources are still added.
	    URL[] classpathURLs = JarUtils.getClasspathURLs(root.toURL(), getLogger());
	    if (classpathURLs != null) {
	        for (int i = 0; i < classpathURLs.length; i++) {
	            list.add(classpathURLs[i]);
	        }
	    }
	} catch (MalformedURLException mfe) {
	        getLogger().logError(mfe);
	}
        
        URL url = servletContext.getResource("/WEB-INF/classes/");
        if (url != null)
            list.add(url);
        
        Set s = servletContext.getResourcePaths("/WEB-INF/lib/");
        if (s != null) {
	    for (Iterator iterator = s.iterator();iterator.hasNext();) {
	        String name = (String)iterator.next();
	        // The suffix test is case-sensitive, so "x.JAR" is skipped.
	        if (name.endsWith(".jar") || name.endsWith(".zip")){
	            url = servletContext.getResource(name);
	            if (url != null)
	                list.add(url);
	        }
	    }
        }
        
        // get the non-null parent class loader
        if (parentClassLoader == null) {
            // Falls back to the current thread's loader when the constructor captured none.
            parentClassLoader = Thread.currentThread().getContextClassLoader();
        }
        URL[] urls = new URL[list.size()];
        urls = (URL[]) list.toArray(urls);
        
        // With reload off, a ResourceURLClassLoader is used and dynClassLoader stays null, which
        // makes loadServlet load each servlet once. With reload on, the DynamicClassLoader also
        // gets the compile flag.
        if (!getReload().booleanValue()) {
            ResourceURLClassLoader resourceClassLoader = new ResourceURLClassLoader(
                    urls, parentClassLoader);
            setClassLoader(resourceClassLoader);
        } else {
            dynClassLoader = new DynamicClassLoader(
                    urls, parentClassLoader, getCompile().booleanValue());
            setClassLoader(dynClassLoader);
        }
        
        // If the application specifically requested system classes to be loaded 
        // after application classes, then set the order in which the 
        // class loaders are searched.
        JRunURLClassLoader[] loadFrom = null;
        Boolean loadSystemFirst = jrunWebAppMetaData.getLoadSystemClassesFirst();
        // Only an explicit FALSE changes the search order; null or TRUE keeps the loader's
        // default. Every entry must be a JRunURLClassLoader, or the casts throw
        // ClassCastException.
        if ((loadSystemFirst != null) && (!loadSystemFirst.booleanValue())) {
            if (parentClassLoader instanceof CompositeClassLoaderChild) {
                CompositeClassLoaderChild ccl = 
                    (CompositeClassLoaderChild) parentClassLoader;
                loadFrom = new JRunURLClassLoader[] { 
                    ccl.getCompositeClassLoader(), 
                    (JRunURLClassLoader) parentClassLoader, 
                    (JRunURLClassLoader) getClassLoader()};
            } else if (parentClassLoader instanceof CompositeClassLoader) {
                loadFrom = new JRunURLClassLoader[] { 
                    (JRunURLClassLoader) parentClassLoader, 
                    (JRunURLClassLoader) getClassLoader()};
            } else {
                loadFrom = new JRunURLClassLoader[] {
                    (JRunURLClassLoader) getClassLoader()
                };                
            }
            ((JRunURLClassLoader) getClassLoader()).setLoadFrom(loadFrom);
        }
    }
    
    public ClassLoader getWebappClassLoader() {
        return getClassLoader();
    }
    
    /** 
    * This method takes a resourece from a path and returns the URL  of it.
    */
    protected URL getURL(Resource r){
        URL url = null;
        if (r != null){
            try{
                // Any failure to produce the URL yields null.
                url = r.getURL();
            }
            catch (Exception ex){
            }
        }
        return url;
    }
    
    public ServletContext getServletContext() {
        // The context is created once. new File(tempDir) throws NullPointerException if setTempDir
        // was not called before the first call, which init makes. The directory is created when
        // missing and exposed under the servlet temp-dir attribute.
        if (servletContext == null)
            synchronized (this) {
                if (servletContext == null) {
                    servletContext = new JRunServletContext(this);
                    File d = new File(tempDir);
                    d.mkdirs();
                    servletContext.setAttribute("javax.servlet.context.tempdir", d);
                }
            }
        return servletContext;
    }
    
    protected void initListeners() throws ServletException {
        for (Iterator iterator = getWebAppMetaData().getListeners();iterator.hasNext();){
            ListenerMetaData listener = (ListenerMetaData)iterator.next();
            addListener(listener.getListenerClass());
        }
    }
    
    public void addListener(String listenerName){
        Logger logger = getLogger();
        Class c;
        try{
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "WebApplicationService.LoadingListener", listenerName));
            }
            c = loadClass(listenerName);
            if (c == null){
                logger.logError(RB.getString(this, "WebApplicationService.ListenerNotFound", listenerName));
                return;
            }
            Object o = c.newInstance();
            addListener(o, listenerName, logger);
        
            
        } catch (Exception ex){
            // Loading or instantiation failures are logged, not thrown, so one bad listener does
            // not stop start.
            logger.logError(RB.getString(this, "WebApplicationService.ListenerNotLoaded", listenerName), ex);
        }
    }
    
    public void addListener(Object o){
         // Log messages name the listener by Class.toString(), which starts with "class " or
         // "interface ".
         addListener(o , o.getClass().toString(), getLogger());
    }    
    
    private void addListener(Object o, String listenerName, Logger logger){
        // One object is added to every list whose interface it implements. A warning is logged
        // when it implements none.
        boolean implementsNone = true;

        if (o instanceof ServletContextListener) {
            // Lists are created lazily, so each getter returns null until a listener of that kind
            // is added.
            if (contextListeners == null)
                contextListeners = new Vector();
            contextListeners.addElement(o);
            if (logger.isDebugEnabled()) {
                logger.logDebug(
                    RB.getString(
                        this, 
                        "WebApplicationService.UsingListener", 
                        listenerName,
                        ServletContextListener.class.getName()));
            }
            implementsNone = false;
        }
        
        if (o instanceof ServletContextAttributeListener) {
            if (contextAttributeListeners == null)
                contextAttributeListeners = new Vector();
            contextAttributeListeners.addElement(o);
            if (logger.isDebugEnabled()) {
                logger.logDebug(
                    RB.getString(
                        this, 
                        "WebApplicationService.UsingListener", 
                        listenerName,
                        ServletContextAttributeListener.class.getName()));
            }
            implementsNone = false;
        }
        
        if (o instanceof HttpSessionListener) {
            if (sessionListeners == null)
                sessionListeners = new Vector();
            sessionListeners.addElement(o);
            if (logger.isDebugEnabled()) {
                logger.logDebug(
                    RB.getString(
                        this, 
                        "WebApplicationService.UsingListener", 
                        listenerName,
                        HttpSessionListener.class.getName()));
            }
            implementsNone = false;
        }
        
        if (o instanceof HttpSessionAttributeListener) {
            if (sessionAttributeListeners == null)
                sessionAttributeListeners = new Vector();
            sessionAttributeListeners.addElement(o);
            if (logger.isDebugEnabled()) { 
                logger.logDebug(
                    RB.getString(
                        this, 
                        "WebApplicationService.UsingListener", 
                        listenerName,
                        HttpSessionAttributeListener.class.getName()));
            }
            implementsNone = false;
        }

        if (implementsNone) 
            logger.logWarning(RB.getString(this, "WebApplicationService.ListenerImplementsNone", listenerName));
    }
    
    protected void destroyListeners() throws ServletException {
        contextListeners = null;
        contextAttributeListeners = null;
        sessionListeners = null;
        sessionAttributeListeners = null;
    }
    
    public Vector getServletContextListeners() { 
        return contextListeners; 
    }
    
    public Vector getServletContextAttributeListeners() { 
        return contextAttributeListeners; 
    }
    
    public Vector getHttpSessionListeners() { 
        return sessionListeners; 
    }
    
    public Vector getHttpSessionAttributeListeners() { 
        return sessionAttributeListeners; 
    }
    
    public FilterManager getFilterManager() { return filterManager; }
    
    public WebAppMetaData getWebAppMetaData() {
        return (WebAppMetaData) getJ2EEMetaData();
    }
    
    private void initializeENC() throws Exception {
        Context context = JndiSecurityHelper.getInitialContext(null);
        WebAppMetaData webAppMetaData = getWebAppMetaData();

        // EJB links are resolved before the server ENC is built from the same metadata.
        resolveEJBLinks(webAppMetaData.getEJBLocalRefs());
        resolveEJBLinks(webAppMetaData.getEJBRefs());
        EncContextUtil.initializeServerENC(context, webAppMetaData, getLogger());
    }

    /**
     * Returns true if the specified object is another WebApplicationService
     * with the same web application root and context path.
     * 
     * @param obj The specified object.
     * @return true if the specified object is another WebApplicationService
     *             with the same web application root and context path.
     */
    public boolean equals(Object obj) {
        boolean equal = false;
        
        if (obj instanceof WebApplicationService) {
            WebApplicationService webApp = (WebApplicationService) obj;
            // obj must have both a whole context path and a root set, or this throws
            // NullPointerException.
            equal = webApp.getWholeContextPath().equals(getWholeContextPath()) &&
                    webApp.getWebAppRoot().equals(getWebAppRoot());
        }
        
        return equal;
    }
}
