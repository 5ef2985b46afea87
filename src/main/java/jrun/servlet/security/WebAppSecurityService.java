package jrun.servlet.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.ObjectInstance;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jrun.j2ee.metadata.SecurityRoleRefMetaData;
import jrun.naming.NamingService;
import jrun.security.JRunClientSecurityContext;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContext;
import jrun.security.SimplePrincipal;
import jrun.servlet.FilterObject;
import jrun.servlet.WebApplication;
import jrun.servlet.http.SSL;
import jrun.servlet.http.SSLService;
import jrun.servlet.metadata.AuthConstraintMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.FormLoginConfigMetaData;
import jrun.servlet.metadata.LoginConfigMetaData;
import jrun.servlet.metadata.SecurityConstraintMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.UserDataConstraintMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.WebResourceCollectionMetaData;
import jrun.servlet.session.JRunSession;

import solberel.kernel.ConfigurableServicePartition;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * An implementation of the WebAppSecurity interface.
 */
public class WebAppSecurityService 
extends ConfigurableServicePartition 
implements WebAppSecurity, HttpSessionListener {

  private String authenticationType;
  private String authenticationRealm;
  private String authenticationLoginPage;
  private String authenticationErrorPage;

  /**
   * The default realm name.
   */
  private static final String DEFAULT_REALM_NAME = "default";

  /**
   * App metadata.
   */
  private WebAppMetaData webAppData;
  
  private ServletContext servletContext; 

  /**
   * The WebApplication this object works with.
   */
  private WebApplication webApp;

  /**
   * Filters used to enforce security checks.
   */       
  private Collection securityFilters;
  
  /**
   * <web-resource-name>'s from the deployment descriptor's security
   * constraints, mapped to their WebResourceCollection.
   */
  private Map resources = new HashMap(); 
  
  /**
   * <role-ref>'s defined in the deployment descriptor. These pair roles
   * used in servlets with actual roles.
   */
  private Map servletRoleRefs = new HashMap();
  
  /**
   * The base security system
   */
  private JRunSecurityManager secManager;
  
  /**
   * The SSL service
   */
  private SSL ssl;


  private ServletUsers servletUsers;
  
  /**
   * The jcheck filter.
   */
  private FilterObject jCheckFilter;

  
  /**
   * Constructs a WebAppSecurityService.
   */
  public WebAppSecurityService() { }
  
  /**
   * Starts up the service.
   * @exception Exception
   */
  public void start() throws Exception {
    // The order of these steps matters. processSecurityData sets authenticationType, which
    // createSecurityFilters reads to decide on the jcheck filter. The filters also need
    // servletContext and webApp, set just above. Without a WebApplication parent, start fails and
    // nothing is set up.
    Object parent = getParentService();	
    if (parent != null && parent instanceof WebApplication) {
      this.webApp = (WebApplication)parent;
      this.webAppData = webApp.getWebAppMetaData();
      this.servletContext = webApp.getServletContext();
      // listen for session destroyed events
      webApp.addListener(this);
      ObjectInstance gen = findObjectInstance("ServletUsersService", true);
      servletUsers = (ServletUsers)invokeMethod(gen.getObjectName(), 
						"getServletUsers", null, null);
      this.findSecurityManager();
      this.findSSL();
      this.processSecurityData();      
      this.createSecurityFilters();
      super.start();
    } else {
      throw new Exception(RB.getString(this,
                                       "WebAppSecurityService.NoWebApplication"));
    }
  }

  /**
   * Returns the meta data object.
   * @return The meta data object.
   */
  public WebAppMetaData getWebAppMetaData() {
    return webAppData;
  }
  
  public WebAppSecurity getWebAppSecurity() {
    return this;
  }

  public WebApplication getWebApp() {
    return webApp;
  }

  /**
   * The beginning of a request.
   */
  public void requestBegin(HttpServletRequest request) {
    // The thread's security id is bound only when some user is logged in and this session has a
    // user for this application. requestEnd clears it, so the next request on the same thread does
    // not run with it.
    if (servletUsers.hasUsers()) {
      HttpSession session = request.getSession(false);
      if (session != null) {
	AuthenticatedUser user = 
	  servletUsers.getUser(session.getId(), webApp);
	if (user != null) {
	  Object contextId = user.getContextId();
	  JRunClientSecurityContext.setSecurityID(contextId);
	}
      }
    }
  }

  /**
   * The end of a request.
   */
  public void requestEnd() {
    if (JRunClientSecurityContext.getSecurityID() != null) {
      JRunClientSecurityContext.setSecurityID(null);
    }
  }
  
  /**
   * Checks if the principal is in the specified role.
   */
  public boolean isPrincipalInRole(Principal user, String role) {
    // The set is sized for the single role it holds.
    HashSet hs = new HashSet(1, 1.0F);
    hs.add(role);
    return secManager.isPrincipalInRole(user, hs, null);
  }
  
  /**
   * Attempt to log off a user from the security system.
   */
  public void logoff(HttpSession session, Object contextId) {
    // The user entry, saved state and thread binding are cleared before the security context is
    // closed.
    String sessionId = session.getId();
    servletUsers.removeUser(sessionId);
    AuthUtil.saveState(session, null);
    JRunClientSecurityContext.setSecurityID(null);

    // Close the security context involved.
    secManager.closeSecurityContext(contextId);
  }

  
  /**
   * Try to authenticate the user
   */
  public AuthenticatedUser authenticate(String username, 
					String password,
					HttpSession session) 
    throws Exception {    
    if (Trace.websecurity) {
      Trace.trace("attempting to authenticate " + username);
    }
    
    SimplePrincipal unauthUser = new SimplePrincipal(username);


    // First, create a new authenticated security context.
    Object contextId = secManager.authenticateSecurityContext(unauthUser, password);
    SecurityContext ctx = secManager.getSecurityContext(contextId);

    // Now get the principal associated
    Principal p = ctx.getCallerPrincipal().getRealPrincipal();
  
    // The user is registered under the session id and this application, then bound to the current
    // thread, so the rest of the request runs as that user.
    AuthenticatedUser user = new AuthenticatedUser(p, contextId, session, this);
    servletUsers.addUser(user, session.getId(), webApp);
    
    // add the user to the thread context
    setRuntimeContext(user);

    return user;
  }


  /**
   * Try to authenticate the user (no password)
   */
  public AuthenticatedUser authenticate(String username, 
					HttpSession session) throws Exception {
    
    if (Trace.websecurity) {
      Trace.trace("attempting to authenticate " + username);
    }
    
    SimplePrincipal unauthUser = new SimplePrincipal(username);
    
    // First, create a new authenticated security context.
    Object contextId = secManager.authenticateSecurityContext(unauthUser);
    SecurityContext ctx = secManager.getSecurityContext(contextId);

    // Now get the principal associated
    Principal p = ctx.getCallerPrincipal().getRealPrincipal();
    
    // Same as the password variant, but the security manager is asked to authenticate the name
    // alone.
    AuthenticatedUser user = new AuthenticatedUser(p, contextId, session, this);
    servletUsers.addUser(user, session.getId(), webApp);
    
    // add the user to the thread context
    setRuntimeContext(user);
    
    return user;
  }
  
  /**
   * Checks if a principal is authorized to use a resource.
   * @param user User to check
   * @param roleNames Role names to check for
   * @return True if authorized
   */
  public boolean isAuthorized(Principal user, Collection roleNames) {
    return secManager.isPrincipalInRole(user, roleNames, null);
  }
  
  /**
   * Sets the authenticated user in the run time thread context.
   * @param user
   */
  public void setRuntimeContext(AuthenticatedUser user) {
    if (user != null) {
      Object contextId = user.getContextId();
      JRunClientSecurityContext.setSecurityID(contextId);
    }
  }

  
  /**
   * Returns an Iterator over filter objects: the jcheck filter, if any,
   * followed by one filter for each url pattern of every web resource
   * collection in every security constraint.
   */
  public Iterator getSecurityFilters() {
    // When form authentication is configured, the jcheck filter is always returned before every
    // constraint filter.
    if (jCheckFilter != null) {
      return new OnePlusIterator(jCheckFilter, 
				  securityFilters.iterator());
    } 
    return securityFilters.iterator();
  }
  
  /**
   * Called for every web resource collection in a web 
   * application security constraint. This method ensures that
   * the resource name is unique.
   * @param resourceName Unique name of this resource
   * @param roles Roles authorized to use resource
   * @param methods HTTP methods allowed to access this resource
   * @param transport Transport enforced on this resource
   */
  protected WebResourceCollection addResource(String resourceName, 
					      Collection roles, 
					      Collection methods,
					      String transport) {
    // Names are made unique by appending underscores, so a second collection named "admin" is
    // stored as "admin_" and a third as "admin__". Callers must use the name on the returned
    // resource, not the one they passed in.
    while (resources.containsKey(resourceName)) {
      resourceName += "_";
    }

    WebResourceCollection resource = new WebResourceCollection(resourceName,
							       roles,
							       methods,
							       transport);
    
    resources.put(resourceName, resource);
    return resource;
  }

  /**
   * Returns the Web Resource Collection for this resource name.
   */
  public WebResourceCollection getResource(String resourceName) {
    return (WebResourceCollection) resources.get(resourceName);
  }
  
  /**
   * Returns the page to which to redirect when a login attempt is required.
   */
  public String getLoginPage() {
    return authenticationLoginPage;
  }

  /**
   * Returns the page to which to redirect when a login attempt fails.
   */
  public String getErrorPage() {
    return authenticationErrorPage;
  }
  
  /**
   * Returns metadata for the logical role names in servlet-names
   * (We call them Servlet Role Refs).
   */
  public Map getServletRoleRefs() {
    return servletRoleRefs;
  }
  
  /**
   * Reads in the various security parts of the deployment descriptor.
   */
  protected void processSecurityData() {
    // First pull out the servlet role refs.
    Iterator servletIter = webAppData.getServlets();
    if (servletIter != null) {
      while (servletIter.hasNext()) {
	ServletMetaData servletData = (ServletMetaData)servletIter.next();
	
	// Do the role refs.
	Iterator roleRefsIter = servletData.getSecurityRoleRefs();
	if (roleRefsIter != null) {
	  // Each map pairs a role-name with its role-link. If a role-name repeats, the last one wins.
	  // Servlets without role refs get no entry at all.
	  Map roleRefMap = new HashMap();
	  
	  while (roleRefsIter.hasNext()) {
	    SecurityRoleRefMetaData roleRefData = 
	      (SecurityRoleRefMetaData)roleRefsIter.next();
	    roleRefMap.put(roleRefData.getRoleName(), roleRefData.getRoleLink());
	  }
	  
	  servletRoleRefs.put(servletData.getServletName(), roleRefMap);
	}
      }
    }

    // Now the login config.
    LoginConfigMetaData loginData = webAppData.getLoginConfig();
    if (loginData != null) {
      authenticationType = loginData.getAuthMethod();
      if (authenticationType != null) {
	// The upper-cased method is written back into the metadata, so "form" in the descriptor
	// matches the "FORM" test in createSecurityFilters.
	authenticationType = authenticationType.toUpperCase();
	loginData.setAuthMethod(authenticationType);
      }

      authenticationRealm = loginData.getRealmName();
      // A login-config without a realm name falls back to "default", and that value is stored in
      // the metadata too.
      if (authenticationRealm == null) {
	authenticationRealm = DEFAULT_REALM_NAME;
	loginData.setRealmName(authenticationRealm);
      }

      // process form-login-config stuff. 
      FormLoginConfigMetaData formLoginData = loginData.getFormLoginConfig();
      if (formLoginData != null) {
	authenticationLoginPage = formLoginData.getFormLoginPage();
	authenticationErrorPage = formLoginData.getFormErrorPage();
      }

      // Pages are made context-relative, so "login.jsp" becomes "/login.jsp". Both stay null
      // unless a form-login-config is present.
      if (authenticationLoginPage != null && 
	  !authenticationLoginPage.startsWith("/")) {
	authenticationLoginPage = "/" + authenticationLoginPage;
      }

      if (authenticationErrorPage != null &&
	  !authenticationErrorPage.startsWith("/")) {
	authenticationErrorPage = "/" + authenticationErrorPage;
      }
    }
  } 

  
  /**
   * Finds the security manager.
   */  
  private void findSecurityManager() throws SecurityInitException {
    try {
      // Unlike SSL, a missing security manager stops startup with a SecurityInitException.
      secManager = (JRunSecurityManager) 
	NamingService.lookupInServerContext("JRunSecurityManager");
    } catch (Exception e) {
      getLogger().logError(RB.getString(this, 
                                        "WebAppSecurityService.NoSecurityManager"), e);
      throw new SecurityInitException(e.toString());
    }
  }

  private void findSSL()  {
    // A missing SSL service is only logged at debug level, so getSSL returns null afterwards and
    // startup goes on.
    try {
      ObjectInstance gen = findObjectInstance("SSLService", true);
      ssl = (SSLService)invokeMethod(gen.getObjectName(),
				     "getSSL",
				     null,
				     null);
    } catch (Exception e) {
      if (getLogger().isDebugEnabled()) {
        getLogger().logDebug(e.toString());
      }
    }
  }


  public SSL getSSL() {
    return ssl;
  }

  
  /**
   * Creates all the "filters" that enforce
   * security constraints. This includes one filter for each 
   * web resource/url pattern within a security constraint, and the
   * jcheck filter when form authentication is used.
   */
  protected void createSecurityFilters() throws SecurityInitException {
    // Filters are kept in the order the comparator gives. A filter the comparator ranks equal to
    // one already in the set is silently not added.
    securityFilters = new TreeSet(new FilterObjectComparator());

    try {
      // Form authentication gets its own check filter.
      if ("FORM".equals(authenticationType)) {
	JSecurityCheckFilter sf = new JSecurityCheckFilter(this); 
	
	// The filter's name is built from the filter's toString.
	String name = "Security Filter named " + sf.toString();
	
	FilterMetaData filterData = new FilterMetaData();
	filterData.setFilterName(name);
	// Both kinds of security filter are given an empty init-param list and are initialised before
	// any request reaches them.
	filterData.setInitParams(new ArrayList());

	jCheckFilter = new FilterObject(servletContext, sf, filterData, getLogger());
	jCheckFilter.init();
      }

      // Get the security constraints.
      Iterator secCons = webAppData.getSecurityConstraints();
      while (secCons.hasNext()) {
	SecurityConstraintMetaData secData = (SecurityConstraintMetaData)
	  secCons.next();

	// Get the transport needed.
	UserDataConstraintMetaData userConsData =
	  secData.getUserDataConstraint();
	// The transport stays null when the constraint has no user-data-constraint.
	String transport = null;
	if (userConsData != null) {
	  transport = userConsData.getTransportGuarantee();
	}

	// The roles and transport are worked out once per constraint and shared by all of its web
	// resource collections.
	Collection roles = getRoleNames(secData);

	// Go through each web resource collection.
	Iterator webResources = secData.getWebResourceCollections();
	while (webResources.hasNext()) {
	  WebResourceCollectionMetaData webResData = 
	    (WebResourceCollectionMetaData)webResources.next();

	  Collection methods = getHttpMethods(webResData);

	  WebResourceCollection resource = 
	    this.addResource(webResData.getWebResourceName(), roles, methods, 
			     transport);

	  // This must be the name from the returned resource, because addResource may have renamed it.
	  // The filters look the resource up again by this name through getResource.
	  String resourceName = resource.getResourceName();

	  // Go through each url pattern in the web resource collection.
	  List urlPatternsList = webResData.getUrlPatterns();
	  if (urlPatternsList.size() == 0) {
	    urlPatternsList.add("/*");
	  }
	    
	  Iterator urlPatterns = urlPatternsList.iterator();

	  while(urlPatterns.hasNext()) {
	    String urlPattern = (String)urlPatterns.next();

	    FilterMetaData filterData = new FilterMetaData();
	    String name = "Security Filter named " + resourceName + 
	      " for " + urlPattern;
	    filterData.setFilterName(name);
	    filterData.setInitParams(new ArrayList());

	    StandardSecurityFilter sf = 
	      new StandardSecurityFilter(urlPattern, resourceName, this);

	    FilterObject filter = new FilterObject(servletContext, sf, filterData, getLogger());
	    filter.init();

	    securityFilters.add(filter);
	  }
	}
      }
    } catch (Exception e) {
      getLogger().logError(RB.getString(this, "WebAppSecurityService.FilterError"),
                           e);
      if (e instanceof SecurityInitException) {
	// A SecurityInitException is rethrown as is, not wrapped, with its stack trace reset to this
	// point. Any other exception is wrapped and keeps only its message.
	throw (SecurityInitException)e.fillInStackTrace();
      } 
	  
      throw new SecurityInitException(e.toString());
    }
  }

  
  /**
   * Gets the http-methods.
   */
  private Collection getHttpMethods(WebResourceCollectionMetaData webResData) {
    HashSet methods = null;
	
    Iterator methIter = webResData.getHttpMethods();
    // A null result means no methods were listed. An empty iterator gives an empty set, which is
    // not the same as null.
    if (methIter != null) {
      methods = new HashSet(5);
	    
      while (methIter.hasNext()) {
	String method = (String)methIter.next();
	// Methods are upper-cased so "get" and "GET" count as the same method.
	method = method.toUpperCase();
	methods.add(method);
      }
    }
    
    // may return null if no http methods specified, which implies
    // all http methods
    return methods;
  }
      
       
  /**
   * Gets the role names specified in the deployment descriptor.
   */
  private Collection getRoleNames(SecurityConstraintMetaData secConsData) {
    HashSet roles = null;
    
    AuthConstraintMetaData authConsData = secConsData.getAuthConstraint();
    if (authConsData != null) {
      Iterator rolesIter = authConsData.getRoleNames();
      // A null result means there is no auth-constraint. An auth-constraint with an empty role
      // list gives an empty set, which is not the same as null.
      if (rolesIter != null) {
	roles = new HashSet();
	     
	while (rolesIter.hasNext()) {
	  Object role = rolesIter.next();
	  roles.add(role);
	}
      }
    }

    // may return null if no authConstraint specified, which
    // implies allow all. 
    return roles;
  }     

  
  public void sessionCreated(HttpSessionEvent event) {
    // don't care...
  }
  
  
  /**
   * Removes the authenticated user of a destroyed session.
   */
  public void sessionDestroyed(HttpSessionEvent event) {
    JRunSession session = (JRunSession)event.getSession();
    String id = session.getId();
    ServletUsers users = webApp.getServletEngine().getServletUsers();
    // A session that ends without timing out has every user entry for its id removed. A timed-out
    // session loses only the entry for this application. This uses the engine's ServletUsers, not
    // the field set in start.
    if (!session.isTimedOut()) {
      users.removeUser(id);
    } else {
      // Remove any entry about current app for this id
      users.removeUser(id, webApp);
    }
  }
  
  /**
   * The iterator that adds a single object to front of an iterator
   */
  class OnePlusIterator implements Iterator {
    private Object first;
    private Iterator iterator;
    private boolean calledFirst = false;
    
    public OnePlusIterator(Object first, Iterator iterator) {
      this.first    = first;
      this.iterator = iterator;
    }

    public boolean hasNext() {
      // hasNext stays true until the first object has been returned, even when the wrapped
      // iterator is empty.
      return !calledFirst || iterator.hasNext();
    }
    
    public Object next() {
      if (!calledFirst) {
	calledFirst = true;
	return first;
      }
      return iterator.next();
    }

    /**
     * Removal is not supported, so the filter set cannot be changed through this iterator.
     */
    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }
  }

}
