package jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import jrun.servlet.io.ClosedIOException;
import jrun.servlet.io.JRunPrintWriter;
import jrun.servlet.metadata.ErrorPageMetaData;
import jrun.servlet.session.Session;

import solberel.util.ExceptionUtil;
import solberel.util.Locale2Charset;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.Utils;

public final class JRunResponse extends HttpServletResponseWrapper 
								implements HttpServletResponse, HttpConstants
{
	WebApplication webapp;
	private JRunPrintWriter writer;
	HttpServletRequest httpRequest;
	private String contentType;
	private boolean outputStreamCalled;
	private Locale locale;
	private AcceptCharset charset_list;
	
	JRunResponse(HttpServletResponse httpResponse) {
		super(httpResponse);
		this.writer = new JRunPrintWriter();
	}
	
	final HttpServletResponse httpResponse() {
		return (HttpServletResponse) super.getResponse();
	}
	
	public final void resetBuffer() {
		httpResponse().resetBuffer();
		// The writer buffers on its own, so its pending characters must be discarded too, or they
		// would be flushed after the reset.
		if (writerCalled)
			writer.clearBuffer();
	}
	
	/**
	 * Clears everything, including content type and locale, so a reused wrapper carries nothing
	 * from its previous request.
	 */
	final void forceReset() {
		outputStreamCalled = false;
		writerCalled = false;
		reset();
	}
	
	final void forwardReset() {
		// Unlike forceReset, this keeps content type and locale, and it refuses a committed
		// response.
		if (isCommitted()) {
			throw new IllegalStateException();
		}
		outputStreamCalled = false;
		writerCalled = false;
		resetBuffer();
	}
	
  /**
   * Clear any data that's been buffered and forget the content type, locale
   * and accepted charsets.
   */
	public final void reset() {
		resetBuffer();
		contentType = null;
		locale = null;
		charset_list = null;
	}

	/**
	 * Force any content in the buffer to be written to the client.	 A call to
	 * this method automatically commits the response, meaning the status code
	 * and headers will be written.
	 *
	 * @exception IOException if an input/output error occurs
	 *
	 * @see ServletResponse#flushBuffer
	 */
	public final void flushBuffer() throws IOException {
		if (writerCalled)
			writer.flush();
		else
			httpResponse().flushBuffer();
	}
	
	/**
	 * Return the character encoding used by this Response.
	 *
	 * @see ServletResponse#getCharacterEncoding
	 */
	public final String getCharacterEncoding() {
		if (contentType == null && httpRequest != null) {
			// The Accept-Charset list is parsed once and cached until reset() or forceReset().
			if (charset_list == null)
				charset_list = new AcceptCharset(httpRequest.getHeaders("Accept-Charset"));
			return charset_list.getFirstCharsetExclude("ISO-8859-1");
		}
		return JRunRequest.getCharEncoding(contentType);
	}
	
	/**
	 * Return the output stream of the wrapped response.
	 *
	 * @exception IllegalStateException if getWriter has been called before
	 * @exception IOException if an input/output error occurs
	 *
	 * @see ServletResponse#getOutputStream
	 */
	public final ServletOutputStream getOutputStream() throws IOException {
		if (writerCalled) {
			throw new IllegalStateException();
		}
		outputStreamCalled = true;
		return httpResponse().getOutputStream();
	}
	
	/**
	 * Return the cached PrintWriter.
	 *
	 * @exception IllegalStateException if getOutputStream has been called already
	 *
	 * @see ServletResponse#getWriter
	 */
	public final PrintWriter getWriter() throws IOException {
		if (outputStreamCalled) {
			throw new IllegalStateException();
		}
		else if (writerCalled) {
			return writer;
		}
		// The encoding is fixed on the first call. Later calls return the cached writer, so a
		// later setContentType or setLocale does not change how it encodes.
		writer.setWriter(httpResponse().getOutputStream(), getCharacterEncoding());
		writerCalled = true;
		return writer;
	}
	
	private boolean writerCalled;
	/**
	 * Set the content-type of the response.	 This type may be changed later
	 * if a different character set is used.
	 *
	 * @see ServletResponse#setContentType
	 */
	public void setContentType(String type) {
		httpResponse().setContentType(type);
		// The wrapped response always receives the type, but the local copy changes only before
		// commit. getContentType() then keeps reporting the type in force at commit.
		if (!isCommitted()) {
			contentType = type;
		}
	}
	
	/**
	 * Get the content-type of the response.
	 *
	 */
	public final String getContentType() {
		return contentType;
	}
	
	/**
	 * Set the locale that is appropriate for this response, including setting
	 * the appropriate charset.
	 *
	 * @param locale The locale to use
	 */
	public final void setLocale(Locale locale) {
		// Ignore this call if the response is committed
		if (isCommitted())
			return;
		// A null locale fails here with a NullPointerException.
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		
		if (lang == null || lang.length() == 0) {
			return; // Bad Locale
		}
		if (country != null && country.length() != 0)
			lang += '-' + country;
		
		// The locale is stored and Content-Language is sent only when a charset mapping exists.
		// Otherwise the call changes nothing.
		String[] cs = Locale2Charset.lookup(lang.toLowerCase());
		if (cs != null) {
			// addHeader appends, so each accepted call adds another Content-Language value.
			addHeader("Content-Language", lang);
			this.locale = locale;
			
			String cset = cs[0]; // default
			// With several candidate charsets, the client's Accept-Charset order wins. The first
			// accepted charset found in cs is used, and cs[0] is kept if none match.
			if (cs.length > 1) {
				if (charset_list == null && httpRequest != null) {
					charset_list = new AcceptCharset(httpRequest.getHeaders("Accept-Charset"));
				}
				if (charset_list != null) {
					Enumeration charsets = charset_list.getCharsets();
					search: while (charsets.hasMoreElements()) {
						String accepted = (String)charsets.nextElement();
						for (int i=0; i < cs.length; i++) {
							if (accepted.equals(cs[i])) {
								cset = accepted;
								break search;
							}
						}
					}
				}
			}
			// If the content-type was already set, change its charset
			// (This does not call JRunResponse.setContentType)
			if (contentType == null) {
				// With no content type yet, the response becomes plain text in the chosen charset.
				// For example, cset "UTF-8" gives "text/plain; charset=UTF-8".
				contentType = "text/plain; charset=" + cset;
			} else {
				// Everything from the first ';' is replaced. For example, "text/html;
				// charset=ISO-8859-1; x=y" with cset "UTF-8" becomes "text/html; charset=UTF-8",
				// so other parameters are dropped.
				int idx = -1;
				contentType = 
					((idx = contentType.indexOf(";")) == -1 ? contentType : contentType.substring(0, idx)) 
					+ "; charset=" + cset;
			}
			httpResponse().setContentType(contentType);
		}
	}
	
	// ? Should this be synchronized?
	/**
	 * Return the current locale of this response.
	 */
	public final Locale getLocale() {
		return locale;
	}
	
	/**
	 * Close the response.	After closing, no more data can be written to
	 * the output stream.
	 *
	 * @exception IOException if an input/output error occurs
	 */
	public final void closeFinal() throws IOException {
		// A ClosedIOException, when the stream was already closed, is ignored. In that case the
		// writer and stream flags are not cleared.
		try {
			flushBuffer();
			httpResponse().getOutputStream().close();
			outputStreamCalled = writerCalled = false;
		} catch (ClosedIOException ex) {}
	}
	
	static JRunResponse create(ServletConnection conn, WebApplication webapp) 
	{
		JRunResponse newResponse = conn.getResponseWrapper();

		// Only an exact JRunResponse is reused. Any other wrapper, or none, is replaced.
		if (newResponse == null || 
			newResponse.getClass() != JRunResponse.class)
		{
			newResponse = new JRunResponse(conn);
			conn.setResponseWrapper(newResponse);
		} 

		newResponse.webapp = webapp;

		newResponse.forceReset();

		return newResponse;
	}

	void setRequest(ForwardRequest forwardRequest) {
		httpRequest = forwardRequest;
	}
	
	ForwardRequest getRequest() {
		return (ForwardRequest)httpRequest;
	}
	
  /**
   * Encode the session ID into the specified redirect URL, if necessary.
   *
   * @param url		The URL to be encoded.
	 */
	public String encodeRedirectURL(String url) {
		return encodeRedirectURL(url, false);
	}
	
	/** A redirect sent by sendRedirect gets a fully-qualified URL; otherwise
	 *  the URL is left relative.
	 */
	
	private String encodeRedirectURL(String url, boolean fromSendRedirect) {
		url = encodeURL(url, fromSendRedirect);
		// Only sendRedirect passes true. Public callers get a URL that stays relative.
		if (fromSendRedirect && httpRequest != null) {
			url = Utils.calculateFullURL(url, httpRequest);
		}
		return url;
	}
	
	/**
	 * Encode the session ID into the specified URL, if necessary.
	 *
	 * @param url		The URL to be encoded.
	 */
	public String encodeURL(String url) {
		return encodeURL(url, false);
	}
	
	/**
	 * Encode the session ID into the URL unless the client already sends it
	 * in a cookie. For a redirect, the URL is also left alone when cookies are
	 * active and the requested session id matches the current session.
	 */
	private String encodeURL(String url, boolean fromSendRedirect) {
		if (httpRequest != null) {
			HttpSession s = httpRequest.getSession(false);
			if (s != null) {
				String requestedId = httpRequest.getRequestedSessionId();
				boolean fromCookie = httpRequest.isRequestedSessionIdFromCookie();
				boolean fromURL = httpRequest.isRequestedSessionIdFromURL();
				
				Session manager = webapp.getSessionService();
				
				// For a redirect the URL is left alone if the id came from a cookie. It is also
				// left alone if the id came from neither cookie nor URL, but cookies are active
				// and it matches the current session.
				if (fromSendRedirect) { // check the sess_id for sendRedirect
					if (fromCookie || (!fromURL && 
						!fromCookie && manager != null && 
						manager.getCookieActive() && 
						s.getId().equals(requestedId)))
						return url;
				} else { // encodeURL or encodeRedirectURL called
					if (fromCookie && requestedId.equals(s.getId()))
						return url;
				}
				
				// we are not using cookies or are stripping the session id
				if (manager != null) {
					return manager.encodeURL(url, s.getId());
				}
			}
		}
		return url;
	}

	public void sendError(int sc, String msg) throws IOException {
		sendError(sc, msg, null);
	}
	
	void sendError(int sc, String msg, Throwable t) throws IOException {
	
		// default to 500 when no status code is given
		if (sc == 0)
			sc = 500;
		
		// When a throwable is given, the status line carries no custom message, but msg still
		// appears in the page body.
		String statusMessage = msg;
		if (t != null) {
			statusMessage = null;
		}
		
		// send error page if there is one configured
		boolean useDefault = sendErrorPage(t, sc, msg);

		if (useDefault) {
			try {
				// Once committed the buffer cannot be cleared. The error text is then appended to
				// whatever was already sent.
				resetBuffer();
			} catch (IllegalStateException e) {
				// no need to do anything, already committed
			}
			setStatus(sc, statusMessage);
			
			// set the status code attribute for the error page
			if (sc != 0 && httpRequest != null) {
				httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(sc));
			}
			
			String contentType = getContentType();
			
			if (contentType != null) {
				// Parameters after the first ';' are kept. For example, "text/plain;
				// charset=UTF-8" becomes "text/html; charset=UTF-8".
				int idx = contentType.indexOf(";");
				if (idx != -1 && idx != contentType.length()) {
					contentType = "text/html;" + contentType.substring(idx + 1, contentType.length());
				} else {
					contentType = "text/html";
				}
			} else {
				contentType = "text/html";
				// Gives getLocale() a value for the title lookup below. Its charset is replaced by
				// setContentType at 380.
				setLocale(Locale.getDefault());
			}
			setContentType(contentType);
			
			// Throws IllegalStateException if the servlet already used getOutputStream().
			PrintWriter out = getWriter();			
			out.print("<head><title>");
			out.print(RB.getString(this, "JRunResponse.ErrorTitle", getLocale()));
			out.print("</title></head><h1>");
			out.print(sc);
			out.print(' ');

			if (msg != null) {
				// The message is printed into HTML, so angle brackets are escaped and line breaks
				// become <br>.
				msg = StringUtils.substitute(msg, "<", "&lt;");
				msg = StringUtils.substitute(msg, ">", "&gt;");
				msg = StringUtils.substitute(msg, "\n", "<br>");
			}
			
			out.print(msg == null ? "" : msg);
			out.println("</h1><body>");
			if (msg != null) {
				out.print(msg);
			}
			out.println("</body>");
		}

		// Runs on both paths, so nothing more can be written after an error, whether from the
		// custom page or the default one.
		closeFinal();
	}
		
	private boolean sendErrorPage(Throwable t, int sc, String msg) {
	
		boolean useDefault = true;

		String uri = getCustomErrorHandler(t, sc);

		if (uri != null && httpRequest != null) {
		
			httpRequest.getServletPath();
			RequestDispatcher rd = null;

			// Dispatching to the failing resource itself would recurse. rd stays null and only a
			// warning is logged.
			if (uri.equals(httpRequest.getServletPath()) || uri.equals(httpRequest.getRequestURI())) {
			// generate a warning saying we are trying to forward to ourself
			} else
				rd = webapp.getRequestDispatcher(uri);


			if (rd == null) {
				webapp.getLogger().logWarning(RB.getString(this,"JRunResponse.ErrorLoadingCustomPage",uri));
			} else {
				try {
					// now generate the appropriate attributes as spec'd
					if (sc != 0) {
						httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(sc));
					}
					
					httpRequest.setAttribute("javax.servlet.error.request_uri", httpRequest.getRequestURI());
					
					String errorMessage = msg;
					
					if (t != null) {
						Throwable t2 = t;

						if (t instanceof ServletException) {
							Throwable rootCause = ((ServletException) t).getRootCause();
							if (rootCause != null)
								t2 = rootCause;
						}
					
						// The type reported is the root cause of a ServletException, while the
						// exception attribute below holds the original throwable.
						httpRequest.setAttribute("javax.servlet.error.exception_type", t2.getClass());

						if (errorMessage == null)
							errorMessage = t2.getMessage();
							
						// spec says you should always set this--
						// seems dangerous since you're typically passing
						// a SE as a throwable, so you put a SE as an attr
						// in the request
						httpRequest.setAttribute("javax.servlet.error.exception", t);
					}
										
					// pass the error message on to the error page
					if (errorMessage != null)
						httpRequest.setAttribute("javax.servlet.error.message", errorMessage);

					if ( httpRequest instanceof ForwardRequest ) {
						String servletName = ((ForwardRequest) httpRequest).getServletName();
						
						httpRequest.setAttribute("javax.servlet.error.servlet_name", servletName);
					}

					setStatus(sc);
					// forward needs an uncommitted response, so a committed one gets the error
					// page included instead.
					if (isCommitted()) {
						rd.include(httpRequest, this);
					} else
						rd.forward(httpRequest, this);

					useDefault = false;
				}
				catch (Exception ex) {
					// Any failure in the error page falls back to the default page, because
					// useDefault stays true.
					webapp.getLogger().logError(RB.getString(this,"JRunResponse.ErrorInvokingCustomPage",uri), ex);
				}
			} 
		}
		return useDefault;
	}

	
	private String getCustomErrorHandler(Throwable t, int code) {
		String uri = null;

		if (t != null) {
			/*
			 * A ServletException may wrap another exception, e.g. an
			 * IOException. If the wrapped exception has an error page
			 * declared in web.xml, that page is used instead.
			 */
			Throwable t2 = ExceptionUtil.wrappedException(t);
			if (t2 != null) {
				uri = getCustomErrorHandler(t2, 0);
				if (uri != null) return uri;
			}
			
			Class cls = t.getClass();
			
			// walk up the class hierarchy looking for a matching error page
			do {
				ErrorPageMetaData currErrorPage = webapp.getWebAppMetaData().getErrorPage(cls.getName());
				
				if (currErrorPage != null)
					uri = currErrorPage.getLocation();
				
				cls = cls.getSuperclass();
				// this check is to handle if the superclass of the throwable is null
			} while (uri == null && cls != null && !cls.equals(Object.class));
		}

		if (uri == null && webapp != null && code != 0) {
			ErrorPageMetaData currErrorPage = webapp.getWebAppMetaData().getErrorPage(code);
			
			if (currErrorPage != null)
				uri = currErrorPage.getLocation();
		}
		
		return uri;
	}

	
	public void sendRedirect(String location) throws IOException {
		// Clears buffered output and closes the response after setting Location, so the redirect
		// carries no body.
		resetBuffer();
		setStatus(302);
		setHeader("Location", encodeRedirectURL(location, true));
		closeFinal();
	}

	public void sendError(int s) throws IOException {
		sendError(s, ServletConnection.reason(s, null), null);
	}
	
	public String encodeUrl(String u) {
		return encodeURL(u, false);
	}
	
	public String encodeRedirectUrl(String u) {
		return encodeRedirectURL(u, false);
	}
}
