/*
 * Wraps a request during a dispatcher forward so the target sees the forward's own context path,
 * request URI, servlet path, path info and query string, while other calls go to the underlying
 * request. Forward parameters held in params are merged with the wrapped request's parameters,
 * forward values first. create reuses one wrapper cached on a RequestWrapper, so setRequest and
 * then init run on every forward to reset per-forward state, including the session fields.
 * Session, user and role lookups try the web application's session service first and fall back to
 * the wrapped request's session id or session.
 */
package jrun.servlet;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jrun.servlet.security.AuthenticatedUser;
import jrun.servlet.session.JRunSession;
import jrun.servlet.session.Session;

import solberel.util.MultiKeyContainer;

public final class ForwardRequest extends RequestWrapper  {

    private String context;
    private String uri;
    private String path,info,query;

    /**
     * When a RequestDispatcher does a forward, it wraps the passed in
     * request in ForwardRequest. In ForwardRequest, we will unwrap
     * ForwardRequest and get to the original request.
     */
	protected void setRequest(HttpServletRequest request){
		super.setRequest(request);
		// set the wrapped request for later use
		wrappedRequest=request;
		
		// get rid of ForwardRequest wrappers
		if (request instanceof ForwardRequest)
	    {
			// For a nested forward the superclass gets whatever the inner ForwardRequest returns
			// from getHttpRequest, while wrappedRequest still points at the inner wrapper, so its
			// parameters and session id stay visible to this one.
			super.setRequest(((ForwardRequest)request).getHttpRequest());
	    }

	}

    
    /**
     * Forward-specific parameters, consulted before the wrapped request's; may be null, in which
     * case every parameter call goes straight to wrappedRequest.
     */
    private MultiKeyContainer params;
    private WebApplication webapp;

    private ForwardRequest(HttpServletRequest request)
    {
        super(request);
    }

    private void init(WebApplication webapp, String uri, String context, String path, String info, 
                        String query, MultiKeyContainer params,HttpServletResponse httpResponse)
    {
        this.uri 	= uri;
        this.context	= context;
        this.path	= path;
        this.info	= info;
        this.params     = params;
        this.webapp     = webapp;
        this.query      = query;
        this.httpResponse=httpResponse;
        // The instance may be a reused wrapper from an earlier forward, so cached session data and
        // the servlet name are cleared here; otherwise a stale session or id would leak into this
        // forward.
        sessionIdFromCookie=false;
        sessionIdFromURL=false;
        sessionID=null;
        servletName=null;
        jrunSession=null;
    }

    static ForwardRequest create(HttpServletRequest httpRequest, HttpServletResponse httpResponse, WebApplication webapp, 
                                    String uri, String context, String path, String info, String query, MultiKeyContainer params)
    {
        ForwardRequest fr;
    
        // A RequestWrapper caches one ForwardRequest; the first forward creates and stores it, and
        // later forwards through the same wrapper reuse that object.
        if (httpRequest instanceof RequestWrapper) {
            RequestWrapper wrapper = (RequestWrapper)httpRequest;
            fr = wrapper.getRequestWrapper();
            if (fr == null) {
                fr = new ForwardRequest(httpRequest);
                wrapper.setRequestWrapper(fr);
            }
        } else {
            fr = new ForwardRequest(httpRequest);
        }
        // setRequest must come before init on both new and reused instances, because init reads
        // nothing from the request but the session methods later rely on wrappedRequest.
        fr.setRequest(httpRequest);
        fr.init(webapp, uri, context, path, info, query, params,httpResponse);
        return fr;
    }

    final WebApplication getWebapp()
    {
        return webapp;
    }
    void setServletPath(String path)
    {
        this.path = path;
    }
    void setPathInfo(String info)
    {
        this.info = info;
    }

    public String getContextPath()
    {
        return context;
    }
    public String getRequestURI()
    {
        return uri;
    }
    public String getServletPath()
    {
        return path;
    }
    public String getPathInfo()
    {
        return info;
    }
    public String getQueryString()
    {
        return query;
    }


    public String getParameter(String name)
    {
        // Only a null from params falls back to the wrapped request, so a forward parameter hides
        // a wrapped parameter of the same name.
        String v = (params != null ? (String)params.get(name) : null);
        if (v == null)
            v = wrappedRequest.getParameter(name);
        return v;
    }

    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        if (port < 0)
            port = 80;
        url.append(scheme);
        url.append("://");
        url.append(getServerName());
        if ((scheme.equals("http") && port != 80)
        || (scheme.equals("https") && port != 443))
        {
            url.append(':');
            url.append(port);
        }
        url.append(getRequestURI());
        return(url);
    }

    public Map getParameterMap() 
    {
	// A new map is built on every call from the merged names and values, so changes to it do not
	// affect this request.
	Map map = new HashMap();

	Enumeration parameterNames = getParameterNames();
	while(parameterNames.hasMoreElements()){
	    String key = (String)parameterNames.nextElement();
	    String[] value = getParameterValues(key);
	    if(value != null){
		map.put(key, value);
	    }	
	}
	return map;
    }
	
    public void setCharacterEncoding(String enc) 
	throws UnsupportedEncodingException
    {
	// The forward parameters are rebuilt from this forward's query string in the new encoding
	// before the encoding is passed down.
	if (params != null) {		
		params.clear();
		params.addQueryString(query,enc);
	}
        super.setCharacterEncoding(enc);
    }
	


    public Enumeration getParameterNames()
        // Returns an enumeration of all parameter names in this request
    {		
	Enumeration parent = wrappedRequest.getParameterNames();
        // With no forward parameters the wrapped enumeration is returned unchanged, and with no
        // wrapped parameters only the forward names are returned.
        if (params == null || params.size() == 0)
        {
            return parent;
        }
        if (parent == null || !parent.hasMoreElements())
        {
            return params.keys();
        }

        // Wrapped names already present in params are skipped so each name appears once, forward
        // names first.
        Vector v = new Vector();
        String p;
        
        while (parent.hasMoreElements())
        {
            p = (String)parent.nextElement();
            if (!params.containsKey(p))
                v.addElement(p);
        }

        return new SequenceEnumeration(params.keys(), v.elements());
    }

    public String[] getParameterValues(String name)
	// Returns an array of String objects containing all of the values the
	// given request parameter has, or null if the parameter does not exist.
    {
        String[] v1 = (params != null ? params.getAll(name) : null);
        if (v1 == null || v1.length == 0)
            return wrappedRequest.getParameterValues(name);

        String[] v2 = wrappedRequest.getParameterValues(name);
        if (v2 == null || v2.length == 0)
            return v1;

        // Forward values come before wrapped values; e.g. params a=1 and wrapped a=2,3 give
        // {"1","2","3"}.
        String[] val = new String[v1.length + v2.length];
        int j;

        for (j=0; j<v1.length; j++)
            val[j] = v1[j];
        // j continues from v1.length, so wrapped values land after the forward values.
        for (int i=0; i<v2.length; j++, i++)
            val[j] = v2[i];

        return val;
    }

    /**
     * Returns a request dispatcher for the given relative path.
     */
    public RequestDispatcher getRequestDispatcher(String relativePath)
    {
        String appPath = null;

        // A path starting with a slash is taken as already relative to the web application.
        if (relativePath.indexOf('/') == 0) {
            appPath = relativePath;
        }
        else
        {
            // Get the original servlet path this was forwarded from
            String servletPath = (String)getAttribute("javax.servlet.include.servlet_path");
            if (servletPath == null)
                servletPath = path;

            // A relative path is resolved against the directory of the include servlet path, or of
            // this forward's servlet path, e.g. "/app/view" plus "edit.jsp" gives "/app/edit.jsp";
            // a path with no slash gives the relative path alone.
            int baseIndex = servletPath.lastIndexOf('/');
            appPath = servletPath.substring(0, baseIndex+1).concat(relativePath);
        }
        return webapp.getRequestDispatcher(appPath);
    }


    public HttpSession getSession()
    {
        return getSession(true);
    }
    
    public HttpSession getSession(boolean create)
    {
        // A cached session that is no longer valid is dropped so a fresh lookup follows.
        if (jrunSession != null && !jrunSession.isSessionValid())
            jrunSession = null;
    
        if (jrunSession == null) {
            Session service = webapp.getSessionService();
            // isRequestedSessionIdValid also fills sessionID through getRequestedSessionId.
            if (isRequestedSessionIdValid())
                sessionID = getRequestedSessionId();
    
            if (sessionID != null)
                jrunSession = (JRunSession)service.findSession(sessionID);
    
            // If the session service has no session for this wrapper's id, the wrapped request's
            // id is tried, and its id and source flags are adopted only when that session is
            // found.
            if (jrunSession == null) {
                // Fall back to real requests session id and its session
                String wrappedSessionID = wrappedRequest.getRequestedSessionId();
                if (wrappedSessionID != null) {
                    jrunSession = (JRunSession)service.findSession(wrappedSessionID);
                    if (jrunSession != null) {
                        sessionID = wrappedSessionID;
                        sessionIdFromURL = wrappedRequest.isRequestedSessionIdFromURL();
                        sessionIdFromCookie = wrappedRequest.isRequestedSessionIdFromCookie();
                    }
                }
            }
            if (create && jrunSession == null) {
                // An id the service rejects is replaced with null before the session is created,
                // and the URL flag is cleared with it.
                if (sessionID != null && !service.isValidId(sessionID)) {
                    sessionID = null;
                    sessionIdFromURL = false;
                }
                jrunSession = (JRunSession)service.createSession(sessionID);
                sessionID = jrunSession.getId();
                // A cookie is added to the response only for a new session whose id did not come
                // from the URL.
                if (jrunSession.isNew() && !sessionIdFromURL) {
                    Cookie c=service.getCookie( sessionID ) ;
                    if (c != null) {
                        httpResponse.addCookie(c);
                    }
                
                }
            }
        }
        return jrunSession;
    }

    public String getRequestedSessionId()
    {
        // The id is worked out once and cached; a URL id wins over a cookie id, and the wrapped
        // request is asked only when the service yields neither.
        if (sessionID == null) {
            Session service = webapp.getSessionService();
            if (service != null) {
                String urlId = service.getUrlSessionID(this);
                String cookieId = service.getCookieSessionID(this);
    
                sessionIdFromURL = urlId != null;
                sessionIdFromCookie = cookieId != null;
    
                sessionID = (urlId != null ? urlId : cookieId);
            }
            if (sessionID == null) {
                sessionID = wrappedRequest.getRequestedSessionId();
                if (sessionID != null) {
                    sessionIdFromURL = wrappedRequest.isRequestedSessionIdFromURL();
                    sessionIdFromCookie = wrappedRequest.isRequestedSessionIdFromCookie();
                }
            }
        }
        return sessionID;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return sessionIdFromURL;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return sessionIdFromURL;
    }
    
    public boolean isRequestedSessionIdValid()
    {
        if (getRequestedSessionId() == null)
            return false;
    
        // An id counts as valid only when the session service still holds a session for it.
        if (  webapp.getSessionService().findSession(sessionID) == null)
            return false;
    
        return true;    
    }

    public String getRemoteUser()
    {
        String user = null;
        
        // Goes through getAuthenticatedUser, which calls getSession(true), so asking for the
        // remote user may create a session and add a cookie.
        Principal p = getUserPrincipal();
        
        if (p != null) {
            user = p.getName();
        }
        
        if (user != null) {
            return user;
        } else {
            return wrappedRequest.getRemoteUser();
        }
    }

    public String getAuthType()
    {
        String authType = null;
        
        AuthenticatedUser user = getAuthenticatedUser();
        if (user != null) {
            authType = user.getAuthType();
        }
        
        if (authType != null) {
            return authType;
        } else {
            return wrappedRequest.getAuthType();
        }
    }
    
    public Principal getUserPrincipal() {
        AuthenticatedUser user = getAuthenticatedUser();
        
        return (user == null) ? null : user.getPrincipal();
    }

    private AuthenticatedUser getAuthenticatedUser()
    {
        AuthenticatedUser user = null;
        
        // try jrun session. creates if needed.
        HttpSession session = getSession(true);

        if (session != null) {
            // Users are looked up by session id in the servlet engine's user registry for this web
            // application.
            user = webapp.getServletEngine().getServletUsers().getUser(session.getId(), webapp);
        }
        
        // try real requests session
        if (user == null) {
            try {
                // The wrapped request's session is read without creating one; an
                // UnsupportedOperationException is ignored.
                session = wrappedRequest.getSession(false);
            } catch (UnsupportedOperationException op) {
                // access via jrun
            }
            
            if (session != null) {
                user = webapp.getServletEngine().getServletUsers().getUser(session.getId(), webapp);
            }
            
        }
        
        return(user);
    }
    
    public boolean isUserInRole(String role)
    {
        boolean inRole = false;
        
        AuthenticatedUser p = getAuthenticatedUser();
        if (p != null) {
            // The role check is made against the current servlet name, which is null until
            // setServletName is called after init.
            inRole = p.isUserInRole(role, getServletName());
        }
        
        return(inRole);
    }
    
    public void setServletName(String name)
    {
        servletName = name;
    }

    public String getServletName()
    {
        return servletName;
    }
    
	/**
	 * Return real path for given virtual path.
	 */
	public String getRealPath(String path) {
		return webapp.getServletContext().getRealPath(path);
	}

	final public String getPathTranslated() {
		// Returns null when there is no path info; otherwise the path info is mapped through the
		// web application's servlet context.
		String path = getPathInfo();

		if(path != null) {
			path = getRealPath(path);
		}

		return path;
	}

    
    /**
     * Cached requested or created session id; null until getRequestedSessionId or getSession fills
     * it.
     */
    private String sessionID;
    private JRunSession jrunSession;
    private boolean sessionIdFromCookie;
    private boolean sessionIdFromURL;
    private String servletName;
    /**
     * The immediate request given to setRequest, which may itself be a ForwardRequest; fallbacks
     * for parameters, session ids and users go here.
     */
    private HttpServletRequest wrappedRequest;
    private HttpServletResponse httpResponse;
}
