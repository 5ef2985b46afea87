package jrun.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jrun.servlet.security.WebAppSecurity;

/**
* RequestDispatcher for a servlet addressed by name, dispatched through the ServletInvoker.
*/
public final class JRunNamedDispatcher extends JRunRequestDispatcher {

	/**
	* Constructs a dispatcher for the servlet with the given name.
	*
	* @param	contextPath		the context path of the web application
	* @param	dispatchName	the name of the servlet to dispatch to
	* @param	webapp			the web application
	* @param	appSecurity		the security settings of the web application
	*/
	JRunNamedDispatcher(String contextPath, String dispatchName, WebApplicationService webapp, WebAppSecurity appSecurity) {
		// The named servlet is reached through the ServletInvoker servlet, and the requested name
		// travels as the path info.
		super(contextPath, webapp, appSecurity);
		
		servletName = target = ServletInvoker.class.getName();
		
		pathInfo = dispatchName;

		init(null);        
	}

	/**
	* Performs a forward operation.
	*
	* @param	request		the ServletRequest containing information about the request
	* @param	response	the ServletResponse for this request
	*/
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		HttpServletRequest 			httpRequest = (HttpServletRequest) request;
		HttpServletResponse 		httpResponse = (HttpServletResponse) response;
		ForwardRequest				frequest;
                

                // The new request keeps the caller's URI, context path, servlet path, path info
                // and query string, so the target sees the original request paths.
                frequest = ForwardRequest.create(
		    httpRequest, httpResponse, webapp, 
                    httpRequest.getRequestURI(), // TODO: should this be from the INCLUDE entries, also?
                    httpRequest.getContextPath(), // TODO: should this be from the INCLUDE entries, also?
                    httpRequest.getServletPath(),
                    httpRequest.getPathInfo(),
                    httpRequest.getQueryString(),
                    params);

		if( servletJSPPath != null )
		    frequest.setAttribute( JSP_PATH, servletJSPPath );

		JRunResponse jresponse = getJRunResponse(httpResponse);
		ForwardRequest oldfrequest = jresponse.getRequest();

		// forward invocation call may result in ServletException. 
		// It can be rethrown as is to the caller, so we need to
		// restore old request but can't put a catch clause for 
		// ServletException here. 
		try {
			// The finally block restores the response's previous request whether the forward
			// returns or throws, so the caller continues with its own request.
			forwardInvoke(frequest, httpResponse);
		} finally {
			jresponse.setRequest(oldfrequest);
		}
	}

	/**
	* Performs an Include operation.
	*
	* @param	request		the ServletRequest containing information about the request
	* @param	response	the ServletResponse for this request
	*/
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		HttpServletRequest 			httpRequest = (HttpServletRequest) request;
		HttpServletResponse 		httpResponse = (HttpServletResponse) response;
		ForwardRequest				frequest;

                frequest = ForwardRequest.create(
		    httpRequest, httpResponse, webapp,
                    httpRequest.getRequestURI(), // TODO: should this be from the INCLUDE entries, also?
                    httpRequest.getContextPath(), // TODO: should this be from the INCLUDE entries, also?
                    httpRequest.getServletPath(),
                    httpRequest.getPathInfo(),
                    httpRequest.getQueryString(),
                    params);

		if( servletJSPPath != null )
		    frequest.setAttribute( JSP_PATH, servletJSPPath );

		// Output of the included servlet goes through the include response built from the original
		// response.
		HttpServletResponse iresponse = JRunRequestDispatcher.getIncludeResponse(httpResponse);

		JRunResponse jresponse = getJRunResponse(httpResponse);
		ForwardRequest oldfrequest = jresponse.getRequest();
		// The new request is installed on the response only for the duration of invokeNext. The
		// old one is put back in finally, even on an exception.
		jresponse.setRequest(frequest);

		try {
			invokeNext(frequest, iresponse);
		} finally {
			jresponse.setRequest(oldfrequest);
		}
	}
}
