/*
 * Resolves a context-relative URI to a servlet mapping and runs the resulting invoker chain for a
 * new connection, a forward or an include. The URI constructors split off the query string, decode
 * the path, strip its path parameters and normalize it. remapURI then picks a mapping and derives
 * servletPath, pathInfo and target, and init loads the servlet, wraps it in an invoker and appends
 * it to the JRunInvokerChain. That chain, the path fields and the parsed query parameters are
 * built once and reused by every later invoke, forward and include on the same dispatcher. forward
 * and include save and restore the javax.servlet.include attributes and the ForwardRequest held by
 * the underlying JRunResponse around each call.
 */
package jrun.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.security.WebAppSecurity;
import jrun.servlet.session.JRunSession;

import solberel.scheduler.WorkerThread;
import solberel.util.FileUtils;
import solberel.util.GeneralizedURLDecoder;
import solberel.util.GeneralizedURLEncoder;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Request dispatcher that maps a URI to its servlet and invokes it
 * for requests, forwards and includes.
 */
public class JRunRequestDispatcher implements RequestDispatcher 
{
    //-------------------------------------------------------------------//
    // CONSTANTS
    //-------------------------------------------------------------------//
    public static final String INC_REQUEST_URI = 
                                        "javax.servlet.include.request_uri";
    
    public static final String INC_CONTEXT_PATH = 
                                        "javax.servlet.include.context_path";
    
    public static final String INC_SERVLET_PATH = 
                                        "javax.servlet.include.servlet_path";
   
    public static final String INC_PATH_INFO = 
                                        "javax.servlet.include.path_info";
   
    public static final String INC_QUERY_STRING = 
                                        "javax.servlet.include.query_string";

    /**
     * Request attribute carrying servletJSPPath; forward, invoke and include set it on the
     * ForwardRequest they build only when servletJSPPath is non-null, which comes from a metadata
     * entry that has a JSP file but no servlet class.
     */
    public static final String JSP_PATH = 
                                        "jrun.servlet.jsp.path";
    
    //-------------------------------------------------------------------//
    // VARIABLES
    //-------------------------------------------------------------------//
    protected String servletJSPPath;
    /**
     * Single instance shared by all dispatchers; init puts it in place of the target when the name
     * taken from the invoker path is j_security_check.
     */
    private static NotFoundServlet notFound = new NotFoundServlet();
    
    /**
     * Parameters parsed from this dispatcher's own query string; null when the URI carried no '?',
     * and passed unchanged to each ForwardRequest this dispatcher creates.
     */
    protected MultiKeyContainer params;
    
    protected final WebApplicationService webapp;
    
    /**
     * Encoded, context-relative path with the query string removed; init may replace it with a JSP
     * file or servlet class name from metadata and run the URI parsing on it again.
     */
    protected String encodedUriSansQ;
    /**
     * Decoded form used for mapping lookup; finishVariables cuts it at the first ';' and
     * normalizes it, so "/a/b;jsessionid=1" becomes "/a/b" here while uripath keeps the suffix.
     */
    protected String decodedUriSansQ;
    /**
     * Context path joined with the still-encoded path; used as the request URI for forwards and as
     * the include request_uri attribute.
     */
    protected String uripath;
    /**
     * Text after the first '?' of the URI, or null; getQueryString falls back to the calling
     * request's query string when this is null.
     */
    protected String queryString;
    protected final String contextPath;
    
    /**
     * Derived by remapURI from the mapping and extended by init with the servlet name when the
     * mapped servlet is a ServletInvoker.
     */
    protected String servletPath;
    protected String pathInfo;
    
    /**
     * Mapping target; stays null when no mapping matched, and init sets it to null when loading
     * fails or the invoker's target servlet cannot be loaded.
     */
    protected String target;
    protected String servletName;
    /**
     * Name cut from the first segment of pathInfo when the mapped servlet is a ServletInvoker;
     * init derives it only while it is still null.
     */
    protected String realServletName;
    
    /**
     * Taken from the matched mapping; when true and the loaded servlet is not an Invoker, init
     * loads it a second time before wrapping it.
     */
    protected boolean isServletMapping;
    
    /**
     * Created lazily by init, which appends one invoker per call.
     */
    protected JRunInvokerChain chain;
    protected final WebAppSecurity appSecurity;
    
    /**
     * Holds the UnavailableException caught by init; invoke and invokeNext throw it instead of
     * running the chain, so a servlet that failed to start yields an error at request time rather
     * than an exception from the constructor.
     */
    protected Throwable unavailable = null;
    
    //-------------------------------------------------------------------//
    // CONSTRUCTOR
    //-------------------------------------------------------------------//
    /**
     * @param	encodedUri - encoded URI, possibly with a query string
     */	
    JRunRequestDispatcher(String  contextPath,
    					  String  encodedUri,
                          WebApplicationService webapp,
                          WebAppSecurity    appSecurity,
                          FilterManager     filterManager)
    {
        // webapp must be assigned before splitEncodedUri because decoding reads its URI character
        // encoding; the four steps then depend on this order, since finishVariables needs the
        // split pieces, remapURI needs the normalized decoded path and init needs target and
        // servletName.
        this.webapp       = webapp;
	this.contextPath  = contextPath;
        this.appSecurity  = appSecurity;
       
        splitEncodedUri(encodedUri);
        finishVariables();
        remapURI();
        init(filterManager);
    }
    
    /**
     *
     * @param	encodedUriSansQ - encoded URI without query string
     * @param	decodedUriSansQ - Decoded URI without query string
     * @param   queryString 	- query string
     */
    JRunRequestDispatcher(String  contextPath,
                          String  encodedUriSansQ,
                          String  decodedUriSansQ,
                          String  queryString,
                          WebApplicationService webapp,
                          WebAppSecurity    appSecurity,
                          FilterManager     filterManager)
    {
        // Same pipeline without the split: the caller supplies encoded and decoded forms and the
        // query string separately, and finishVariables still strips path parameters from the
        // decoded form and normalizes it.
        this.webapp           = webapp;
	this.contextPath      = contextPath;
        this.encodedUriSansQ  = encodedUriSansQ;
        this.appSecurity      = appSecurity;
        this.decodedUriSansQ  = decodedUriSansQ;
        this.queryString 	  = queryString;
        
        finishVariables();
        remapURI();
        init(filterManager);
        
    }
    
    
    //-------------------------------------------------------------------//
    // Constructor that leaves the URI unset and does not initialize
    //-------------------------------------------------------------------//
    protected JRunRequestDispatcher(String  contextPath,
                                    WebApplicationService webapp,
                                    WebAppSecurity    appSecurity)
    {
        // Skips URI parsing, mapping and init, so chain and target stay unset; a subclass using it
        // has to fill in the path fields and call init before invoke, forward or include run the
        // chain.
        this.webapp           = webapp;
	this.contextPath      = contextPath;
        this.appSecurity      = appSecurity;
        this.encodedUriSansQ  = null;
        this.uripath          = null;
        this.queryString      = null;
    }
    
    //-------------------------------------------------------------------//
    // CONSTRUCTOR
    //-------------------------------------------------------------------//
    /**
     *
     * @param	encodedUri - encoded URI without query string
     * @param	servletClass - class of the target servlet
     */
    JRunRequestDispatcher(String  contextPath,
                          String  encodedUri,
                          Class   servletClass,
                          WebApplicationService webapp,
                          WebAppSecurity    appSecurity)
    {
        // Binds directly to a servlet class with no mapping lookup: uripath is the given URI
        // without the context path, servletName and target are both the class name, and init
        // receives no filter manager.
        this.webapp         = webapp;
	this.contextPath    = contextPath;
	this.encodedUriSansQ= encodedUri;
	this.appSecurity    = appSecurity;
        
        this.uripath = encodedUri;
        
        servletName = target = servletClass.getName();
        init(null);
    }
    
    //-------------------------------------------------------------------//
    // Servlet Target
    //-------------------------------------------------------------------//
    final String getTarget()
    {
        // Null when no mapping matched or when init cleared it after a load failure.
        return target;
    }
    
    //-------------------------------------------------------------------//
    // INTERFACE: RequestDispatcher
    //-------------------------------------------------------------------//
    // I have to assume here that request in som way wraps my JRunRequest so
    // that I can get at the internal methods.
    
    /** Forwards a request to another servlet.  Use this method to allow
     *  one servlet to do preliminary processing of a request and another
     *  servlet to generate the response.
     *
     *  <p>This method accesses the target servlet in exactly the same way
     *  as <code>include</code>, but causes any output that has been 
     *  buffered to be cleared before the forward occurs.
     *
     *  @param	request - should really be ForwardRequest or possibly a
     *			wrapped ForwardRequest
     *  @param	response - The response to be used.
     */
    public void forward(ServletRequest request, ServletResponse response)
    	throws IOException, ServletException
    {
        // forward works only with HTTP requests and responses; other types fail these casts with
        // ClassCastException.
        HttpServletRequest		httpRequest   = (HttpServletRequest) request;
        HttpServletResponse		httpResponse  = (HttpServletResponse) response;
        JRunResponse			jresponse;
        
        // save off the original attributes in declared variables.
        Object origRequestUri = request.getAttribute(INC_REQUEST_URI);
        // Include attributes already on the incoming request, for example when an included servlet
        // forwards, are captured so they can be hidden from the forward target and put back
        // afterwards.
        Object origQueryString = request.getAttribute(INC_QUERY_STRING);
        Object origContextPath = request.getAttribute(INC_CONTEXT_PATH);
        Object origServletPath = request.getAttribute(INC_SERVLET_PATH);
        Object origPathInfo = request.getAttribute(INC_PATH_INFO);
        // Clean up the attributes we don't want to affect the forward servlet
        if(origRequestUri != null) {
            // Only attributes that were present are removed, and the finally block restores
            // exactly those.
            request.removeAttribute(INC_REQUEST_URI);
        }
        if(origQueryString != null) {
            request.removeAttribute(INC_QUERY_STRING);
        }
        if(origContextPath != null) {
            request.removeAttribute(INC_CONTEXT_PATH);
        }
        if(origServletPath != null) {
            request.removeAttribute(INC_SERVLET_PATH);
        }
        if(origPathInfo != null) {
            request.removeAttribute(INC_PATH_INFO);
        }
        
        // The forward target sees this dispatcher's own paths: for a dispatcher built from
        // "/a/b?x=1" in context "/app" the request URI is "/app/a/b" and the query string "x=1",
        // while a URI with no '?' passes on the caller's query string through getQueryString.
        ForwardRequest frequest = ForwardRequest.create(httpRequest, 
                                                        httpResponse, 
                                                        this.webapp, 
                                                        this.uripath, 
                                                        this.contextPath, 
                                                        this.servletPath, 
                                                        this.pathInfo, 
                                                        this.getQueryString(request), 
                                                        this.params);

        if (this.servletJSPPath != null) {
            frequest.setAttribute(JSP_PATH, this.servletJSPPath);
        }
    
        // The underlying JRunResponse tracks the current ForwardRequest; its previous value is
        // saved because forwardInvoke replaces it, and the finally block puts it back so the
        // calling servlet continues with its own request.
        jresponse = getJRunResponse(httpResponse);
        ForwardRequest oldfrequest = jresponse.getRequest();
        
        try
        {
            // If init stored an UnavailableException, invokeNext throws it inside forwardInvoke
            // after the buffer was reset, and it reaches the caller once the finally block has
            // restored the attributes and request.
            this.forwardInvoke(frequest, httpResponse);
        }
        finally
        {
            jresponse.setRequest(oldfrequest);
           
            //Put back any include attributes we saved and cleared.
            if(origRequestUri != null) {
                request.setAttribute(INC_REQUEST_URI,origRequestUri);
            }
            if(origQueryString != null) {
                request.setAttribute(INC_QUERY_STRING,origQueryString);
            }
            if(origContextPath != null) {
                request.setAttribute(INC_CONTEXT_PATH,origContextPath);
            }
            if(origServletPath != null) {
                request.setAttribute(INC_SERVLET_PATH,origServletPath);
            }
            if(origPathInfo != null) {
                request.setAttribute(INC_PATH_INFO,origPathInfo);
            }
        }
    }
    
    //-------------------------------------------------------------------//
    // invoke : main code for processing a connection
    //-------------------------------------------------------------------//
    /**
     *  Main invocation method for an incoming connection.  This method 
     *  creates the request and response objects that it passes to the servlet. 
     *  This DOES NOT wrap the given request or response in a wrapper class.  The
     *  one thing to remember here is that these request and response object 
     *  ARE NOT THE OBJECTS THAT WERE PASSED TO THE forward OR include METHOD.
     */
    final void invoke(ServletConnection connection)
    {
        // Fresh request and response objects are built from the connection, and the thread's
        // context class loader is switched to the web application's loader for the whole request;
        // the finally block restores the previous loader.
        JRunRequest   jrunRequest   = JRunRequest.create(connection, webapp);
        JRunResponse  jrunResponse  = JRunResponse.create(connection, webapp);
        ForwardRequest            forwardRequest;
        Thread thread = Thread.currentThread();
    	ClassLoader    oldClassLoader = thread.getContextClassLoader();
    	thread.setContextClassLoader(webapp.getClassLoader());
    	
        // Clears the filter stack held by a WorkerThread before this request's chain runs; other
        // thread types are left as they are.
        if(thread instanceof WorkerThread)
        	((WorkerThread)thread).clearFilterStack();
        // Starts as null so the finally block can tell whether the ForwardRequest was created
        // before it reads the session.
        forwardRequest = null;
        
        try
        {
        	// The request URI, paths, query string and parameters come from this dispatcher rather
        	// than from the raw connection request.
        	forwardRequest = ForwardRequest.create(jrunRequest, 
                                                   jrunResponse, 
                                                   this.webapp, 
                                                   this.uripath, 
                                                   this.contextPath, 
                                                   this.servletPath, 
                                                   this.pathInfo, 
                                                   this.getQueryString(jrunRequest), 
                                                   this.params);

            if (this.servletJSPPath != null) {
                forwardRequest.setAttribute(JSP_PATH, this.servletJSPPath);
            }
            
            // With replication present, mark that the session was not 
            // modified before processing the request.
            if (this.webapp.sessionService != null)
            {
            	// With replication, the session's modified flag is cleared first, so the
            	// isAttributeSet check in the finally block reflects only changes made while this
            	// request ran.
            	if (this.webapp.sessionService.isReplicationServicePresent())
            	{
            		JRunSession currentSession = 
                        (JRunSession) forwardRequest.getSession(false);
            		if (currentSession != null)
            			currentSession.clearAttributeSet();
            	}
            }
            
            // Paired with requestEnd in the finally block, which runs even when this call or
            // anything after it throws.
            appSecurity.requestBegin(forwardRequest);
                                        
            // The response buffer is reset and then linked to the ForwardRequest, the same order
            // forwardInvoke uses.
            jrunResponse.forwardReset();
            jrunResponse.setRequest(forwardRequest);

            //If unavailable was set during the init of the servlet (in the
            //JRunRequestDispatcher constructor)throw an Unavailable
            //exception so the page gets a nice friendly error.
            if ( this.unavailable != null )
                throw this.unavailable;

            // chain.init() is called before each run, both here and in invokeNext.
            chain.init();
            chain.invokeNext(forwardRequest, jrunResponse);
        }
        catch(UnavailableException ex)
        {
            // Catch order matters: UnavailableException is a ServletException and
            // FileNotFoundException an IOException, so both precede the Throwable handler;
            // unavailable maps to 503, a missing file to 404 and everything else, including
            // Errors, to 500.
            this.webapp.getLogger().logError(ex);
            
            try
            {
                // An IOException while sending the error is ignored, so invoke does not propagate
                // it.
                jrunResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 
                                       ex.getMessage(), 
                                       ex);
            }
            catch(IOException ex2)
            {
            }
        }
        catch(FileNotFoundException ex)
        {	
            // The missing name is logged both as given and URL-encoded.
            this.webapp.getLogger().logError(RB.getString(this, "JRunRequestDispatcher.FileNotFound",
                						"'" + ex.getMessage() + "'" 
                						+ " (" + GeneralizedURLEncoder.encode(ex.getMessage()) + ")"));
            try
            {
            	jrunResponse.sendError(HttpServletResponse.SC_NOT_FOUND, 
                                       ex.getMessage(), 
                                       ex);
            }
            catch(IOException ex2)
            {
            }
        }
        catch(Throwable ex)
        {
            this.webapp.getLogger().logError(ex);
            
            try
            {
                jrunResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                       ex.getMessage(), 
                                       ex);
            }
            catch(IOException ex2)
            {
            }
        }
        finally
        {
        	// closeFinal runs on every exit path, so the response is completed even after an error
        	// page, and its IOException is swallowed.
        	try
        	{
        		// Close the response Gracefully, and swallow any errors.
        		jrunResponse.closeFinal();
        	}
        	catch (IOException ioe) { }
        		
            // always put the original context classloader back
        	thread.setContextClassLoader(oldClassLoader);
            
            appSecurity.requestEnd();
            
            // Replicate session data if the session has been modified
            if ((forwardRequest != null) && (this.webapp.sessionService != null))
            {
            	// Session data is pushed only when replication or immediate swap is enabled, a
            	// session already exists (getSession(false) creates none) and isAttributeSet
            	// reports a change; replicate and writeSession are checked separately, so both run
            	// when both features are on.
            	if ((this.webapp.sessionService.isReplicationServicePresent()) ||
            		(this.webapp.sessionService.isImmediateSwap()))
            	{
            		// Replicate session data if necessary
            		JRunSession session = 
            			(JRunSession) forwardRequest.getSession(false);
            		if (session != null)
            		{
            			if (session.isAttributeSet())
            			{
                            if (this.webapp.sessionService.isReplicationServicePresent())
                                this.webapp.sessionService.replicate(session);
                            if (this.webapp.sessionService.isImmediateSwap())
                                this.webapp.sessionService.writeSession(session);
                        }
                    }
                }
            }
        }
    }
    
    //-------------------------------------------------------------------//
    // INTERFACE: RequestDispatcher
    //-------------------------------------------------------------------//
    /** Includes the response from another servlet.
     *
     *  <p>This method uses the request and response objects passed by
     *  the servlet, setting the include attributes for the duration of
     *  the include.
     *
     *  @param	request - should really be ForwardRequest or possibly a
     *			wrapped ForwardRequest
     *  @param	response - The response to be used.
     */
    public void include(ServletRequest request, ServletResponse response)
    	throws IOException, ServletException
    {
    	// The included servlet sees the caller's own URI and paths on the request, while this
    	// dispatcher's paths go into the javax.servlet.include attributes; including
    	// "/inc/x.jsp?y=2" in context "/app" sets request_uri "/app/inc/x.jsp" and query_string
    	// "y=2" but leaves getRequestURI unchanged.
    	HttpServletResponse iresponse;

        //save any attributes
        Object origRequestUri = request.getAttribute(INC_REQUEST_URI);
        // Previous values are saved even when null, since the attributes are overwritten below and
        // the finally block writes all five back.
        Object origQueryString = request.getAttribute(INC_QUERY_STRING);
        Object origContextPath = request.getAttribute(INC_CONTEXT_PATH);
        Object origServletPath = request.getAttribute(INC_SERVLET_PATH);
        Object origPathInfo = request.getAttribute(INC_PATH_INFO);
        
        //set the new attributes
        request.setAttribute(INC_REQUEST_URI,this.uripath);
        request.setAttribute(INC_CONTEXT_PATH,this.contextPath);
        request.setAttribute(INC_SERVLET_PATH,this.servletPath);
        request.setAttribute(INC_PATH_INFO,this.pathInfo);
        // With no query string in the dispatcher URI this falls back to the caller's query string,
        // so the attribute then equals the outer request's.
        request.setAttribute(INC_QUERY_STRING,this.getQueryString(request));

        HttpServletRequest   httpRequest    = (HttpServletRequest) request;
        HttpServletResponse  httpResponse   = (HttpServletResponse) response;

        // Path values are the caller's, but the params parsed from this dispatcher's query string
        // are passed along.
        ForwardRequest frequest = ForwardRequest.create(httpRequest, 
                                                        httpResponse,  
                                                        this.webapp,
                                                        httpRequest.getRequestURI(),
                                                        httpRequest.getContextPath(),
                                                        httpRequest.getServletPath(),
                                                        httpRequest.getPathInfo(),
                                                        httpRequest.getQueryString(),
                                                        this.params);
        if (this.servletJSPPath != null) {
            frequest.setAttribute(JSP_PATH, this.servletJSPPath);
        }
        
        // Output from the included servlet goes through an IncludeResponseWrapper, while the
        // JRunResponse beneath the caller's response is pointed at the new ForwardRequest for the
        // duration of the call and restored afterwards.
        iresponse = getIncludeResponse(httpResponse);

        JRunResponse jresponse = getJRunResponse(httpResponse); 
        ForwardRequest oldfrequest = jresponse.getRequest();
        jresponse.setRequest(frequest);
        try
        {
            this.invokeNext(frequest, iresponse);
        }
        finally
        {
            jresponse.setRequest(oldfrequest);

            //set back any attributes we cleared
            request.setAttribute(INC_REQUEST_URI,origRequestUri);
            // All five attributes are restored unconditionally; under the Servlet API setting an
            // attribute to null removes it, so attributes absent before the include are absent
            // again afterwards.
            request.setAttribute(INC_QUERY_STRING,origQueryString);
            request.setAttribute(INC_CONTEXT_PATH,origContextPath);
            request.setAttribute(INC_SERVLET_PATH,origServletPath);
            request.setAttribute(INC_PATH_INFO,origPathInfo);
        }
    }
    
    //-------------------------------------------------------------------//
    // QUERY STRING
    //-------------------------------------------------------------------//
    private String getQueryString(ServletRequest request)
    {
        // The dispatcher's own query string takes precedence; otherwise the request's query string
        // is used when the request is HTTP, and the result is null in any other case.
        String qs = this.queryString;
        if (qs == null) 
        {
            if (request != null && request instanceof HttpServletRequest) 
            {
                qs = ((HttpServletRequest) request).getQueryString();
            }
        }
        return qs;
    }
    
    
    //-------------------------------------------------------------------//
    // INVOKE
    //-------------------------------------------------------------------//
    /**
     *  Invokes the target for a forward, buffering the output in a
     *  forwarded response wrapper and closing the response afterwards.
     */
    final void forwardInvoke(ForwardRequest frequest, HttpServletResponse httpResponse)
    	throws IOException, ServletException
    {
    	// Order matters: output buffered earlier in this request is discarded by forwardReset
    	// before the target runs, the wrapper buffers the target's output, closing the wrapper
    	// emits the headers and buffered data, and closeFinal then completes the response on the
    	// server.
    	JRunResponse jresponse = getJRunResponse(httpResponse); 

    	// Flush the existing Response Buffer to clear out any data
    	// written previously in this request
    	
    	jresponse.forwardReset();
    	
    	// Set the new ForwardRequest on the JRun response; only the
    	// JRunResponse knows how to get the ForwardRequest.
    	jresponse.setRequest(frequest);
    	
    	// Need to create a wrapping response to buffer the reponse data
    	ForwardedResponseWrapper frespWrapper = new ForwardedResponseWrapper(httpResponse);
    	// Do the actual work of dispatching to the servlet
        this.invokeNext(frequest,frespWrapper);
    	
    	// Now close off the response to get the proper headers and buffered
    	// output out
        frespWrapper.close ();
        
        // Now drain any left over contents out on the server to complete the
        // request
        jresponse.closeFinal();
    }
    
	/**
	 * Walks down the chain of ServletResponseWrapper objects to the first JRunResponse, so an
	 * IncludeResponseWrapper around a JRunResponse yields the inner object. If none is found, a
	 * new JRunResponse is built around the given response, and getRequest and setRequest then act
	 * on that new object rather than one shared with the caller.
	 */
	protected JRunResponse getJRunResponse(HttpServletResponse httpResponse) 
	{
		ServletResponse wresponse = httpResponse;
    	
    	while ( wresponse instanceof ServletResponseWrapper
    			&& !(wresponse instanceof JRunResponse) )
    		wresponse = ((ServletResponseWrapper)wresponse).getResponse();
    	
    	JRunResponse jresponse;
    	
    	if ( wresponse instanceof JRunResponse )
    		jresponse = (JRunResponse)wresponse;
    	else
    		jresponse = new JRunResponse(httpResponse);
    	
    	return jresponse; 
	}

    /**
     * Invokes the next invoker in the invoker chain.
     */
    final void invokeNext(HttpServletRequest request,
                          HttpServletResponse response)
		throws IOException, ServletException
    {
        // init stores only UnavailableException instances in this field, so the cast matches the
        // value it assigned.
        if (unavailable != null)
            throw (UnavailableException) unavailable;
        // The same chain object is reused for every forward and include through this dispatcher.
        chain.init();
        chain.invokeNext(request, response);
    }
    
    //-------------------------------------------------------------------//
    // INTRA-OBJECT : BUILD ATTRIBUTES FROM URI AND CONTEXT PATH
    //-------------------------------------------------------------------//
    private void splitEncodedUri(String encodedUri)
    {
	// Splits at the first '?': "/a/b?x=1&y=2" (12 chars) gives queryString "x=1&y=2" (7 chars) and
	// encodedUriSansQ as the first 12 - 7 - 1 = 4 chars, "/a/b". A trailing '?' yields an empty,
	// non-null query string; without a '?' queryString keeps its previous value.
	int queryIndex = encodedUri.indexOf("?");
	if(queryIndex != -1){
	    queryString  = encodedUri.substring(queryIndex+1);
	    encodedUriSansQ = encodedUri.substring(0, (encodedUri.length() - queryString.length() - 1));
	} else {
	    encodedUriSansQ = encodedUri;
	}
        
    	// Decoding uses the web application's URI character encoding; path parameters and
    	// normalization are handled afterwards by finishVariables.
    	decodedUriSansQ = GeneralizedURLDecoder.decode(encodedUriSansQ,
    	                this.webapp.getUriCharacterEncoding());
    	
    }
    
    private void finishVariables()
    {
	// Parameters are parsed only when a query string exists; an empty query string still creates a
	// container.
	if (this.queryString != null) {
		this.params = new MultiKeyContainer();
		this.params.addQueryString(this.queryString,null);
	}

        // uripath is built from the encoded path, so it keeps any ";jsessionid" suffix and escapes
        // that the decoded form below loses.
        this.uripath = contextPath.concat(encodedUriSansQ);
        // strip the ;jsessionid=XXXXXX part
    	decodedUriSansQ = stripPathParams(decodedUriSansQ);
        // normalize the path
    	decodedUriSansQ = FileUtils.normalize(decodedUriSansQ);
    }
    
    //-------------------------------------------------------------------//
    // INTRA-OBJECT : BUILD SERVLET MAPPING ATTRIBUTES
    //-------------------------------------------------------------------//
    private void remapURI()
    {
    	ServletMapping map;
    	Set servletMappings;

    	// With a matching mapping, servletName, servletPath, pathInfo and target are derived from
    	// it; with no match these fields keep their earlier values and init later reports the
    	// missing mapping.
    	servletMappings = this.webapp.getServletMappings();
    	map = getServletMapping(decodedUriSansQ, servletMappings);
    	if(map != null)
    	{
            int uriLen = this.decodedUriSansQ.length();
            this.servletName = map.getName();
            this.isServletMapping = map.isServlet();

            // Mappings with an extension start with the whole decoded path as servletPath, other
            // mappings with the mapping prefix.
            if(map.getExtension().length() > 0){
                this.servletPath = this.decodedUriSansQ;
            } else {
                this.servletPath = map.getPrefix();
            }

            // For mappings that are not servlet mappings, a JSP file declared in the metadata for
            // that name replaces servletPath.
            if(!isServletMapping){
                ServletMetaData servlet = this.webapp.getWebAppMetaData().getServlet(this.servletName);
                if (servlet != null) {
                    String jsp = servlet.getJSPFile();
                    if(jsp != null){
                        this.servletPath = jsp;
                    }
                }
            }

            // The default "/" mapping gives the whole decoded path as servletPath and no pathInfo,
            // overriding the values chosen above.
            if (map.getPath().equals("/")){
                this.servletPath = this.decodedUriSansQ;
                this.pathInfo = null;
            }else{
                String mapext=null;
                String tempstr = null;
                int end = -1;
                
                if (map.getExtension().endsWith("/*")) {
                    mapext = map.getExtension();
                    tempstr = mapext.substring(0, mapext.length()-1);
                    end     = decodedUriSansQ.indexOf(tempstr); 
                    if (end >= 0) {
                        this.servletPath = decodedUriSansQ.substring(0,end+tempstr.length()-1);
                        this.pathInfo    = decodedUriSansQ.substring(end+tempstr.length()-1);
                    }
                } else {
                    // The path beyond the prefix becomes pathInfo: prefix "/servlet" with
                    // "/servlet/Foo/x" gives "/Foo/x". For plain extension mappings servletPath is
                    // the whole path, so the length test fails and pathInfo is null unless a JSP
                    // file replaced servletPath.
                    if(uriLen > this.servletPath.length())
                    	this.pathInfo = decodedUriSansQ.substring(map.getPrefix().length());
                    else
                	this.pathInfo = null;
                }
            }
            
            // Every lookup path in getServletMapping returns only mappings with a non-empty
            // target, so target is non-empty here.
            this.target = map.getTarget();
    	}
    	
		if (Trace.servlet) {
			Trace
					.trace("decodedUriSansQ: " + decodedUriSansQ
							+ ", uripath: " + uripath);
			Trace
					.trace("contextPath: " + contextPath + ", servletPath: "
							+ servletPath);
			Trace.trace("pathInfo: " + pathInfo + ", queryString: "
					+ queryString);
		}

    }

    // Finds the mapping with a target whose path equals the given path.
    private ServletMapping findServletMapping(   String  path
                                               , Set     servletMappings)
    {
        // Returns the first mapping, in the set's iteration order, whose path equals the given one
        // and whose target is non-empty; mappings with no target are never matched.
        Iterator    iterator;
        String      t;
        ServletMapping  map;
        
        for (iterator = servletMappings.iterator(); iterator.hasNext(); )
        {
            map = (ServletMapping) iterator.next();
            t = map.getTarget();
            
            if (   (t != null) 
                && (t.length() != 0)
                && path.equals(map.getPath()))
            {
                return map;
            }
        }
        return null;
    }
    
    //-------------------------------------------------------------------//
    // SERVLET MAPPING LOOKUP FOR A URI
    //-------------------------------------------------------------------//
    private ServletMapping getServletMapping(String uri, Set servletMappings)
    {
        if ((uri != null) && (servletMappings != null))
        {
            ServletMapping  map = null;
            
            //Trim off trailing dots (.) and spaces ( )
            //(references to WinNT operating system holes )
            uri = FileUtils.trimTrailingDotsSpacesNull(uri);

            String path;
            int    pos;

            // search for exact match first
            map = findServletMapping(uri, servletMappings);

            // search for star path match, direction -->
            if (map == null)
            {
                path = uri;
                while (true)
                {
                    map = findServletMapping(path+"/*", servletMappings);
                    if (map != null)
                        break;

                    pos = path.lastIndexOf('/');
                    if (pos < 0)
                        break;

                    path = path.substring(0, pos);
                }
            }

            // search for extension
            if (map == null)
            {
                ServletMapping extensionMapping = null;
                Iterator       iterator = servletMappings.iterator();
                String         t;
                String         mapext;

                while (iterator.hasNext())
                {
                    map = (ServletMapping) iterator.next();
                    t = map.getTarget();
                    if ( (t == null) || (t.length() == 0))
                        continue;

                    // Extension mappings must also match the mapping prefix at the start of the
                    // URI; mappings without an extension are passed over in this loop.
                    if (!uri.startsWith(map.getPrefix()))
	                continue;

                    if (map.getExtension().length() > 0)
                    {
                        mapext = map.getExtension();
                        if (mapext.endsWith("/*")) {
                            if (uri.indexOf(mapext.substring(0, mapext.length()-1)) == -1)
                            	continue;
                        } else if (uri.endsWith(mapext)) {
                        } else if (uri.toLowerCase().endsWith(mapext)) {
                        } else {
                            continue;
                        }
                        extensionMapping = map;
                        break;
                    }
                }
                map = extensionMapping;
            }

            // fall back to the default mapping
            if (map == null)
            {
                // Last resort: the default "/" mapping, or null if none is declared.
                map = findServletMapping("/", servletMappings);
            }

            return map;
        }
        return null;
    }

    //-------------------------------------------------------------------//
    //  strip any path parameters from the request URI.
    //-------------------------------------------------------------------//
    private String stripPathParams(String uri)
    {
    	// Cuts at the first ';' anywhere in the path, so "/a;x=1/b" becomes "/a", not "/a/b".
    	int semiColon = uri.indexOf(";");
    	if(semiColon != -1){
    		uri = uri.substring(0,semiColon);
    	}
    	
        return uri;
    }

    //-------------------------------------------------------------------//
    // INIT : Initialize this request dispatcher
    //-------------------------------------------------------------------//
    protected void init(FilterManager filterManager)
    {
        Servlet  servlet;
   
        Invoker invoker;
        
        // With no target the not-found servlet's class name is used as servletName and loadServlet
        // receives a null target.
        if(target == null){
            webapp.getLogger().logError(RB.getString(this, "JRunRequestDispatcher.NoMapping", encodedUriSansQ));
            servletName = "jrun.servlet.NotFoundServlet";
        }
        // The web application's class loader is the context loader while servlets load; the
        // finally block restores the old one on every exit, including the early returns from the
        // catch blocks.
        Thread thread = Thread.currentThread();
        ClassLoader    oldClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(webapp.getClassLoader());
        try
        {
            servlet = webapp.loadServlet(servletName, target);
            
            // A mapped ServletInvoker serves a servlet named by the first segment of pathInfo:
            // servletPath "/servlet" with pathInfo "/Hello/x" gives realServletName "Hello",
            // pathInfo "/x" and servletPath "/servlet/Hello"; pathInfo "/Hello" gives "Hello" and
            // a null pathInfo; a null pathInfo leaves realServletName null.
            if (servlet instanceof ServletInvoker)
            {
                if ( this.realServletName == null )
                {
                    int	slash = -1;

                    if (this.pathInfo != null)
                    {
                        if (this.pathInfo.startsWith("/"))
                            this.pathInfo = this.pathInfo.substring(1);
                        slash = this.pathInfo.indexOf("/");
                    }
                    this.realServletName = pathInfo;
                    if (slash >= 0)
                    {
                        this.realServletName = this.pathInfo.substring(0, slash);
                        this.pathInfo = this.pathInfo.substring(slash);
                    }
                    else
                    {
                        this.pathInfo = null;
                    }

                    if ((this.realServletName != null) &&
                        (this.servletPath != null))
                    {
                        if (!this.servletPath.endsWith("/") )
                            this.servletPath += "/";
                        this.servletPath += this.realServletName;
                    }
                }

                Servlet targetServlet = null;
                
                if ( this.realServletName != null )
                {
                
                    // A request for j_security_check through the invoker is served by the shared
                    // NotFoundServlet instead, under that class's name.
                    if ( this.realServletName.equals("j_security_check"))
                    {
                        targetServlet   = notFound;
                        this.realServletName = notFound.getClass().getName();
                    }
                    else
                    {
                    	
                        // does it exist?
                        targetServlet = webapp.loadServlet(realServletName, realServletName);
                        // A failed load by name falls back to loadFromAlias; after a successful
                        // load, a metadata entry for the name marks an alias, a JSP-only entry
                        // records servletJSPPath, and the JSP file or servlet class becomes the
                        // URI if none was set.
                        boolean servletAlias = false;

                        if(targetServlet == null)
                        {
                            targetServlet = loadFromAlias(webapp);
                            servletAlias = targetServlet != null;
                        }
                        else
                        {
                            ServletMetaData md = this.webapp.getWebAppMetaData().getServlet(realServletName);
                            
                            if (md != null)
                            {
                                if (md.getServletClass() == null)
                                {                        
                                    this.servletJSPPath = md.getJSPFile();
                                    if (this.encodedUriSansQ == null)
                                    {
                                        this.encodedUriSansQ = this.servletJSPPath;
                                    }
                                }
                                else
                                {
                                    if (this.encodedUriSansQ == null)
                                    {
                                        this.encodedUriSansQ = md.getServletClass();
                                    }
                                }  
                                servletAlias = true;                                
                            }
                        }

                        // For an alias the path fields are rebuilt by running the same split,
                        // finish and remap steps on encodedUriSansQ, which may now hold a JSP file
                        // or class name.
                        if(servletAlias)
                        {
                            // Need to rebuild: uripath, contextPath, servletPath, pathInfo, queryString, target
                            splitEncodedUri(this.encodedUriSansQ);
                            finishVariables();
                            remapURI();
                        
                            // If the rebuilt pathInfo still begins with "/" plus the servlet name,
                            // that segment moves to servletPath: pathInfo "/Hello/x" becomes "/x",
                            // and "/Hello" or "/Hello/" becomes null.
                            if ((this.pathInfo != null) &&
                                (pathInfo.indexOf("/"+realServletName) == 0) &&
                                (pathInfo.length() >= realServletName.length()+1)) {
                        
                                // change the servletPath to reflect the new servletName
                                if ((this.servletPath!=null)){
                                    // The append below the inner if runs whenever servletPath is
                                    // non-null, not only when a '/' was added.
                                    if ( !this.servletPath.endsWith("/") )
                                        this.servletPath += "/";
                                        this.servletPath += this.realServletName;
                                }
                                
                                // change the pathInfo to reflect the new servletPath
                                pathInfo = pathInfo.substring(this.realServletName.length() + 1);
                                if (pathInfo.equals("") || pathInfo.equals("/"))
                                    pathInfo = null;
                            }
                        }
                        else
                        {
                            // When no alias applies, encodedUriSansQ is cleared.
                            this.encodedUriSansQ = null;
                        }
                    }
                }
                
                //targetServlet may be null if loading the servlet failed,
                //for example when including or forwarding to a non-existing
                //file.  The error was already reported by loadServlet, so
                //only clear the target here.
                servlet = new ServletInvoker(this.webapp);
                if ( targetServlet != null )
                    ((ServletInvoker)servlet).setupServlet(targetServlet, realServletName, filterManager);
                else
                    target = null;
            }            
              
            // A ServletInvoker built in the branch above is an Invoker and is used as is; any
            // other servlet is wrapped in a new ServletInvoker with the filter manager, and for
            // servlet mappings it is loaded again before wrapping.
            if (servlet instanceof Invoker)
            {
                invoker = (Invoker)servlet;
            }
            else
            {
                if(isServletMapping)
                {
                    servlet = webapp.loadServlet(servletName, target);
                }
                ServletInvoker servletInvoker = new ServletInvoker(this.webapp);
                servletInvoker.setupServlet(servlet, servletName, filterManager);
                invoker = servletInvoker;
            }
            // The chain is created on the first call and each call appends one invoker, so calling
            // init again adds a second one.
            if(chain == null)
            {
                chain = new JRunInvokerChain();
            }
            chain.add(invoker);
        }
        catch(IOException ioe)
        {
            // IOException and ServletException clear target and end init; UnavailableException is
            // caught first because it is a ServletException subclass, and is kept in unavailable
            // for invoke and invokeNext to throw. Each return skips adding to the chain.
            target = null;
            webapp.getLogger().logError(ioe);
            return;
        }
        catch(UnavailableException ue){
            //save the initialization issue, and throw it when invoke is called.
            webapp.getLogger().logError(ue);
            unavailable = ue;                        
            return;
        } 
        catch(ServletException e)
        {
            target = null;
            webapp.getLogger().logError(e);
            return;
        }
        finally
        {
            thread.setContextClassLoader(oldClassLoader);
        }
    }
    
    /**
     * Load the servlet aliased by realServletName.
     * @param webapp the WebApplicationService to load servlet from.
     * @return the loaded servlet, if any.
     */
	private Servlet loadFromAlias(WebApplicationService webapp)
			throws IOException, ServletException
	{
		// Looks up metadata for realServletName: a servlet class is loaded directly, an entry with
		// only a JSP file is loaded through jrun.jsp.JSPServlet, and with no metadata the class
		// name passed to loadServlet is null. As side effects it records servletJSPPath and fills
		// encodedUriSansQ when unset, which init uses to rebuild the path fields.
		String cls = null;
		
		ServletMetaData md = webapp.getWebAppMetaData().getServlet(realServletName);
		String servletName = this.realServletName;

		if (md != null) {
			cls = md.getServletClass();
			if (cls == null) {
				this.servletJSPPath = md.getJSPFile();
				if (this.encodedUriSansQ == null) {
					this.encodedUriSansQ = md.getJSPFile();
				}
				if (md.getJSPFile() != null) {
					cls = "jrun.jsp.JSPServlet";
				}
			} else {
				if (this.encodedUriSansQ == null) {
					this.encodedUriSansQ = cls;
				}
			}
		}

		return webapp.loadServlet(servletName, cls);
	}
    
    /**
     * Wraps the given response for use in an include.
     */
    final static HttpServletResponse getIncludeResponse(HttpServletResponse httpResponse)
    {
        // Builds a new IncludeResponseWrapper around the response for each include.
        return new IncludeResponseWrapper(httpResponse);
    }
}
