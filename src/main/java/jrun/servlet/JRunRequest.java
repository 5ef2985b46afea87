/*
 * Implements the servlet request for one connection and reuses one instance per connection:
 * create() fetches the wrapper stored on the connection or builds one, and resetRequest() clears
 * every per-request cache. Content length, content type, cookies and locales are read from headers
 * on first use and cached until the next reset. Form parameters are parsed lazily from a
 * urlencoded POST or PUT body on the first access to parameters, the input stream or the reader,
 * guarded by paramsNew. Around that parse the stream is marked and reset so the body can be read
 * again. The charset from setCharacterEncoding or from Content-Type is used both for the reader
 * and to re-decode form values.
 */
package jrun.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpUtils;

import solberel.logger.Logger;
import solberel.util.Locale2Charset;
import solberel.util.MIME2Java;
import solberel.util.MultiKeyContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.StringUtils;

/**
* JRun-specific implementation of HttpServletRequest.
*/
public final class JRunRequest extends RequestWrapper implements HttpConstants {
	/**
	* Charset to assume for requests without a Content-Type of character-data
	*/
	public static final String DEFAULT_CHARACTER_ENCODING = "ISO-8859-1";
	
	/**
	 * Set once getInputStream is called; after that getReader throws IllegalStateException.
	 */
	protected boolean calledGetInputStream;
	/**
	 * Non-null once getReader has run; after that getInputStream throws IllegalStateException.
	 */
	protected BufferedReader inReader;
	protected Cookie[] cookies;
	private static final Enumeration emptyEnumeration = new ObjectArrayEnumeration();
	protected AcceptLanguage lang_list;
	protected AcceptCharset charset_list;
	/**
	 * A single byte decoded in setCharacterEncoding only to test whether the encoding name is
	 * supported.
	 */
	private static final byte[] SAMPLE_BYTES = {'a'};
	protected final Logger logger;
	/**
	 * True while parameters still need parsing; resetRequest and setCharacterEncoding set it
	 * again.
	 */
	boolean paramsNew;
	private final MultiKeyContainer params;
	/**
	 * -2 means not yet looked up, so a cached header result is never confused with the unread
	 * state.
	 */
	protected int contentLength;
	protected String contentType;
	protected String characterEncoding;
	protected boolean gotCookies;	

	private final ServletInputStream inputStream;

	
	/**
	 * One-time constructor for JRunRequest.  The instance will be
	 * associated with the given connection until the connection is freed,
	 * after which it can be reused.
	 */
	public JRunRequest(ServletConnection conn, Logger logger) {
		super(conn);

		inputStream = conn.getIn();
		params = new MultiKeyContainer();
		this.logger = logger;

		// Gives a new instance the same starting state that reuse through create() gives.
		resetRequest();
	}
	
	/**
	 * Get (or create) the JRunRequest object for the given connection,
	 * reset its state, and return it.  The new instance that was possibly
	 * created will be associated with the connection for future calls.
	 */
	static JRunRequest create( ServletConnection conn, WebApplicationService webapp ) {
		// The connection holds at most one wrapper, and the cast expects it to be a JRunRequest.
		JRunRequest	request = (JRunRequest)conn.getRequestWrapper();

		if( request == null ) {
			request = new JRunRequest(conn, webapp.getLogger());
			conn.setRequestWrapper(request);
		}
		else {
			request.resetRequest();
		}

		return request;
	}
	
	private void resetRequest() {
		calledGetInputStream = false;
		inReader = null;

		params.clear();
		paramsNew = true;

		contentLength = -2;
		contentType = null;
		lang_list = null;
		charset_list = null;
		characterEncoding = null;
		cookies = null;
		gotCookies = false;
	}

	public String getCharacterEncoding() {
		this.getHeaders("abc"); //this is a cludge , this cludge makes sure that http headers are parsed
		new AcceptLanguage(getHeaders("Accept-Charset"));
		if (characterEncoding != null) {
			return characterEncoding;
		}
		else if (isCharsetPresent(getContentType())) {
			return getCharEncoding(getContentType());
		}
		else {
			return null;
		}
	}
	
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		// An unknown encoding name throws here, before any state changes; clearing params forces
		// the next access to re-parse and re-decode the values in the new encoding.
		new String(SAMPLE_BYTES, enc);

		paramsNew = true;
		params.clear();
		characterEncoding = enc;
	}

	/** Get a character set from the first Locale mentioned in the Accept-Language field.*/
	private String getCharsetFromFirstLocale() {
		String cset = null;
		// lang_list must already be built by getLocales(); the code is language plus lower-cased
		// country, for example "fr-ca", or just the language.
		if (lang_list.exists()) {
			Locale loc = lang_list.getFirstLocale();
			String lang = loc.getLanguage();
			String country = loc.getCountry().toLowerCase();

			if (lang != null && lang.length() != 0) {
				String code = null;
				if ( country != null && country.length() != 0) {
					code = lang+"-"+country;
				}
				else {
					code = lang;
				}
				String[] clist = Locale2Charset.lookup(code);
				if (clist != null && clist.length > 0) {
					cset = clist[0];
				}
			}
		}
		return cset;
	}	


	public int getContentLength() {
		if (contentLength == -2) {
			contentLength = this.getIntHeader("Content-Length");
		}
		return contentLength;
	}

	public String getContentType() {
		if (contentType == null) {
			contentType = this.getHeader("Content-Type");
		}
		return contentType;
	}

	public Locale getLocale() {
		Enumeration e = this.getLocales();
		// getLocales() always returns at least one element, so this nextElement() call has a
		// value.
		return (Locale) e.nextElement();
	}

	public Enumeration getLocales() {
		if (lang_list == null) {
			lang_list = new AcceptLanguage(this.getHeaders("Accept-Language")); // parse up the accept-language fields
		}
		Enumeration locales = lang_list.getLocales();
		if (locales.hasMoreElements())
			return locales;
		else {
			Vector v = new Vector();
			// With no usable Accept-Language, the JVM default locale is the only element.
			v.add(Locale.getDefault()); // return the default locale if nothing else is set.
			return v.elements();
		}
	}

	public ServletInputStream getInputStream() throws IOException {
		if (inReader != null) {
			throw new IllegalStateException();
		} else {
			calledGetInputStream = true;
	
			// Form data is parsed before the stream is handed out, so the parameters are captured
			// before the caller consumes the body.
			if (paramsNew) {
				paramsNew = false;
				getParameters();
			}

			return inputStream;
		}
	}

	public String getParameter(String name) {
		if (paramsNew) {
			paramsNew = false;
			getParameters();
		}
		return (String) params.get(name);
	}

	public Enumeration getParameterNames() {
		if (paramsNew) {
			paramsNew = false;
			getParameters();
		}
		if( params == null || params.size() == 0 ) {
			return emptyEnumeration;
		} else {
			return params.keys();
		}
	}

	public String[] getParameterValues(String name) {
		if (paramsNew) {
			paramsNew = false;
			getParameters();
		}
		if ( params != null ) {
			return params.getAll(name);
		} else {
			return null;
		}
	}

	public BufferedReader getReader() throws IOException {
		if (calledGetInputStream) {
			throw new IllegalStateException(RB.getString(this,
							"JRunRequest.AlreadyGotInputStream"));
		}
		if (inReader == null) {
			if (paramsNew) {
				paramsNew = false;
				getParameters();
			}

			// When no charset is known, ISO-8859-1 is stored, so later getCharacterEncoding calls
			// report the encoding the reader actually uses.
			String enc = getCharacterEncoding();
			if (enc == null) {
				enc = DEFAULT_CHARACTER_ENCODING;
				characterEncoding = enc;
			}
			
			try{
				// InputStreamReader rejects unknown charset names; the retry converts a MIME
				// charset name with MIME2Java.
				inReader = new BufferedReader(new InputStreamReader(inputStream, enc));
			} catch(UnsupportedEncodingException use){
				// retry with the Java name of the MIME encoding
				inReader = new BufferedReader(new InputStreamReader(inputStream, MIME2Java.convert(enc)));
			} 
		}
		return inReader;
	}

	public Cookie[] getCookies() {
		if (!gotCookies) {
			// gotCookies ensures the headers are parsed once, even when the result is null.
			cookies = JRunCookieUtils.getCookies(getHeaders("Cookie"), logger);
			gotCookies = true;
		}
		return cookies;
	}


	private void getParameters() {
		String method;
		method = getMethod();
		// Parameters such as "; charset=UTF-8" are removed so the media type compares exactly.
		String contentType = StringUtils.stripParamsFromHeader(getContentType());
		if ((("POST".equals(method)) || ("PUT".equals(method)))
		&& ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType))) {
			int contentLength = getContentLength();
			try {
				// The mark spans the declared length, so reset() after parsing rewinds to the
				// start of the body for later readers.
				inputStream.mark(contentLength);
				Hashtable h = parsePostData(contentLength, inputStream);
				if (h != null) {
					params.add(h);
				}
			} catch (IllegalArgumentException e) {
				logger.logWarning(RB.getString(this,
										"JRunRequest.ErrorParsing"), e);
			}
			try {
				inputStream.reset();
			} catch (IOException ioe) {
				if (logger.isDebugEnabled()) {
					logger.logDebug(RB.getString(this,
										"JRunRequest.ErrorResetting"), ioe);
				}
			}
		}
	}

	/**
	 * Parse the post data of an application/x-www-form-urlencoded
	 * request and, if a character encoding is known, re-decode the
	 * values in that encoding. Duplicate names result in an array of
	 * values (i.e. a=10&a=2 results in new String[]{ "10", "2" }).
	 */
	private Hashtable parsePostData(int len, ServletInputStream in) {
		Hashtable h = HttpUtils.parsePostData(len, in);
		String enc = getCharacterEncoding();

		// With no charset known, values keep the decoding that HttpUtils produced.
		if( enc != null ) {
			for( Iterator iterator = h.keySet().iterator(); iterator.hasNext(); ) {
				String key = (String)iterator.next();
				Object value = h.get(key);
	
				if( value instanceof String ) {
					value = reencode((String)value, enc);
				} else if( value instanceof String[] ) {
					String values[] = (String[])value;

					String newvalues[] = new String[values.length];

					for( int i = 0; i < values.length; i++ ) {
						newvalues[i] = reencode(values[i], enc);
					}

					value = newvalues;
				}

				// Only existing keys are replaced, so the key set being iterated keeps its
				// structure.
				h.put(key, value);
			}
		}

		return h;
	}

	private String reencode(String str, String enc) {
		// the value was decoded as ISO-8859-1; decode its bytes again in the given encoding
		try {
			// For example, a UTF-8 "é" arrives as bytes C3 A9 and is parsed as the two chars "Ã©";
			// getBytes with ISO-8859-1 restores C3 A9, which decode in UTF-8 to "é".
			str = 
				new String(str.getBytes("ISO-8859-1"), enc);
		} catch( UnsupportedEncodingException uee ) {
			throw new IllegalArgumentException(uee.getMessage());
		}

		return str;
	}

  /**
   * For "text/html; charset=UTF-8; x=y" this returns "UTF-8"; the search is case-sensitive and
   * does no trimming or unquoting, and with no charset it returns ISO-8859-1.
   */
  static String getCharEncoding(String ctype) {
    if (ctype != null && ctype.indexOf(CHAR_ENCODING_KEY) != -1) {
    	int i = ctype.indexOf(CHAR_ENCODING_KEY);
    	String encoding = ctype.substring(i+CHAR_ENCODING_KEY.length());
    	i = encoding.indexOf(";");
    	if (i > -1) {
    		return encoding.substring(0, i);
    	}
    	else {
    		return encoding;
    	}
    }
    else return DEFAULT_CHARACTER_ENCODING;
  }

  /**
   * Lets getCharacterEncoding return null when no charset is given instead of the default that
   * getCharEncoding would supply.
   */
  static boolean isCharsetPresent(String ctype) {
    return (ctype != null && ctype.indexOf(CHAR_ENCODING_KEY) != -1);
  }

  final static String CHAR_ENCODING_KEY = "charset=";

	public boolean hasMoreElements() { return false; }
	public Object nextElement() { throw new NoSuchElementException(); }
	public String getRequestedSessionId() { return null; }
}
