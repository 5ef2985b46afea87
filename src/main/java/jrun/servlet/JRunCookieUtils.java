/*
 * Turns cookies queued on a response into Set-Cookie header values, and parses incoming Cookie
 * header strings into Cookie objects. Outgoing cookies are queued with add() and written in
 * insertion order by addHeadersTo(); the list and the addedCacheControl flag stay until clear() is
 * called. For incoming headers, the static getCookies() passes each header string to
 * parseCookieString(). That method either takes a fast path for a lone session-id pair or splits
 * on commas and then on semicolons, attaching $Version, $Path and $Domain attributes to the most
 * recently created cookie.
 */
package jrun.servlet;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

import jrun.servlet.session.SessionService;

import solberel.logger.Logger;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;

final class JRunCookieUtils implements HttpConstants {
	/**
	 * Builds the old-style expires date; it is static, so every instance uses this one formatter.
	 */
	private static final HeaderDateFormat formatter = new HeaderDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");	
	private final Vector cookieList;
	private boolean addedCacheControl = false;
	/**
	 * Cached length of the session cookie name, used to check that '=' directly follows the name
	 * in parseCookieString.
	 */
	private static int jsessionidLength = SessionService.JSESSIONID.length();

	JRunCookieUtils() {
		this.cookieList = new Vector();
	}

	public void clear() {		
		// setSize(0) drops every queued cookie but keeps the Vector, so the instance can be reused
		// for the next response.
		cookieList.setSize(0); 
		addedCacheControl = false; 		
	}
	
	/**
	 * Appends ";attribute=value" only for a non-null value and returns the same buffer; for
	 * example, attribute "path" with value "/" appends ";path=/".
	 */
	private StringBuffer AVPair(StringBuffer sb, String attribute, String value) {
		if (value != null) {
			sb.append(';').append(attribute).append('=').append(value);
		}
		return sb;
	}

	void add(Cookie cookie) {
		cookieList.addElement(cookie);
	}

	/**
	 * The queue is not emptied here, so a second call without clear() writes the same headers
	 * again.
	 */
	void addHeadersTo(MultiKeyContainer headers) {
		int n = cookieList.size();
		for (int i=0; i<n; i++) {
			Cookie cookie = (Cookie) cookieList.elementAt(i);
			// A version 1 cookie gets both a Set-Cookie2 line and a version 0 Set-Cookie line, so
			// clients that only read the older header still receive it.
			if (cookie.getVersion() == 1) {
				addVers1(cookie, headers);
				addVers0(cookie, headers);
			}
			else {
				addVers0(cookie, headers);			
			}
			// check whether a no-cache="set-cookie" Cache-Control header is already present
			if (!addedCacheControl) {
				// Set on the first cookie and reset only by clear(), so this block runs at most
				// once per use.
				addedCacheControl = true;
				String[] cacheControls = headers.getAll("Cache-Control");
				if (cacheControls != null) {					
					for (int j = 0; j < cacheControls.length; j++) {
						if (cacheControls[ j ].equals("no-cache=\"set-cookie\"")) {
							break;
						}							
					}
				}				
			}
		}
	}

	private void addVers0(Cookie cookie, MultiKeyContainer headers) {
		StringBuffer cookieAVs = new StringBuffer(100);
		// The calendar starts at the current time in GMT, and the expires date is computed from
		// it.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		cookieAVs.append(cookie.getName()).append('=').append(cookie.getValue());
		AVPair(cookieAVs, "domain", cookie.getDomain());
		if (cookie.getSecure()) {
			cookieAVs.append(";Secure");
		}
		int maxAge = cookie.getMaxAge();
		// A negative maxAge writes no expires attribute, which leaves a session cookie.
		if (maxAge >= 0) {
			String expires = null;
			// Zero means delete: the expires date is one year in the past, so the client discards
			// the cookie at once.
			if (maxAge == 0) {
				// set the expire date to something to expire the cookie
				cal.add(cal.YEAR, -1);				
				expires = formatter.formatDate(cal.getTime().getTime());
				cal.add(cal.YEAR, 1); //reset the date
			}
			else {
				// A positive maxAge gives now plus that many seconds; for example, 3600 yields an
				// expires time one hour ahead.
				cal.add(cal.SECOND, maxAge);
				expires = formatter.formatDate(cal.getTime().getTime());
				cal.add(cal.SECOND, (-1 * (maxAge)));				
			}
			AVPair(cookieAVs, "expires", expires);
		}
		AVPair(cookieAVs, "path", cookie.getPath());

		headers.add("Set-Cookie", cookieAVs.toString());
	}


	/**
	 * Unlike addVers0, each attribute pair here is joined with ';' and no space, while secure and
	 * discard are joined with "; ".
	 */
	private void addVers1(Cookie cookie, MultiKeyContainer headers) {
		StringBuffer cookieAVs = new StringBuffer(100);

		cookieAVs.append(cookie.getName()).append('=').append(cookie.getValue());
		AVPair(cookieAVs, "version", "1");
		AVPair(cookieAVs, "comment", cookie.getComment());
		AVPair(cookieAVs, "path", cookie.getPath());
		AVPair(cookieAVs, "domain", cookie.getDomain());
		if (cookie.getSecure())
			cookieAVs.append("; secure");
		int maxAge = cookie.getMaxAge();
		// Max-Age is always written; maxAge -1 produces ";Max-Age=-1; discard".
		AVPair(cookieAVs, "Max-Age", "" + maxAge);
		if (maxAge < 0)
			cookieAVs.append("; discard");

		headers.add("Set-Cookie2", cookieAVs.toString());
	}


	/**
	 * Returns null, not an empty array, when headers is null or no cookie could be built.
	 */
	static Cookie[] getCookies(Enumeration headers, Logger logger) {
		Cookie[] cookieList = null;
		if (headers != null) {
			Vector cookieJar = new Vector();
			while (headers.hasMoreElements()) {
				String cookieString = (String) headers.nextElement();
				parseCookieString(cookieString, cookieJar, logger);
			}
			if (cookieJar.size() > 0) {
				cookieList = new Cookie[cookieJar.size()];
				for (int i=0; i < cookieJar.size(); i++) {
					cookieList[i] = (Cookie) cookieJar.elementAt(i);
				}
				return cookieList;
			}
			else
				return cookieList;
		}
		return cookieList;
	}

    /**
     * Check for JSESSIONID specially since it could contain a comma, but only if it is 
     * the first cookie. Other cookies can't contain a comma because it finds
     * JSESSIONID first.
     */
    private static void parseCookieString(String cookieString, 
                         Vector cookieJar, Logger logger) {
        // Fast path: the string begins with the session name and '=', has no other '=' and no '$'.
        // The value runs to the first ';' or the end, so a comma stays inside it; for example,
        // "JSESSIONID=ab,cd" yields a single cookie with value "ab,cd" instead of being split.
        if (cookieString.startsWith(SessionService.JSESSIONID) &&
             cookieString.length() > jsessionidLength &&
             cookieString.charAt(jsessionidLength) == '=' && 
             cookieString.indexOf('=', jsessionidLength+1) == -1 && 
             cookieString.indexOf('$') == -1) {
            // it begins with 'JSESSIONID=' and doesn't have any more
            // cookies or '$' Version information.  
            int pos = cookieString.indexOf(";");
            if( pos < 0 ) pos = cookieString.length();

            String value = cookieString.substring(SessionService.JSESSIONID.length() + 1, pos);
            // The Cookie constructor rejects some names with IllegalArgumentException; such a pair
            // is logged, or printed when there is no logger, and nothing is added.
            try {
                Cookie c = new Cookie(SessionService.JSESSIONID, value);
		        c.setVersion(0); 
                cookieJar.addElement(c);            	
            }
            catch (IllegalArgumentException ie) {
        		if (logger != null) {
        			logger.logError(RB.getString(JRunCookieUtils.class, "JRunCookieUtils.CannotCreate", SessionService.JSESSIONID, value));
        		}
                else {
                	ie.printStackTrace(System.err);
                }
            }
            return;
        }

		// General path: commas separate cookies, and within each segment semicolons separate
		// name/value pairs.
		int begin = 0;
		int end = 0;
		while (end != -1) {
			end = cookieString.indexOf(",", begin);
			String token1 = null; // a cookie value with cookie attributes or in V1, all fields
			if (end == -1)
				token1 = cookieString.substring(begin);
			else
				token1 = cookieString.substring(begin, end);

			// have a single cookie, parse out the parts
			int begin2 = 0;
			int end2 = 0;
			Cookie currentCookie = null;
			// The version starts at 0 for each comma segment; a $Version seen first applies to
			// later cookies in the segment, and one seen later also updates the current cookie.
			int version = 0;
			while (end2 != -1) {
				end2 = token1.indexOf(";", begin2);
				String token2 = null; // either a cookie name/value pair or name/value;

				if (end2 == -1)
					token2 = token1.substring(begin2);
				else
					token2 = token1.substring(begin2, end2);

				int eqPos = token2.indexOf("=");
				String name = null;
				String value = null;
				// A token without '=' becomes a name with a null value.
				if (eqPos == -1) {
					name = token2.trim();
					value = null;
				}
				else {
					name = token2.substring(0, eqPos).trim();
					value = token2.substring(eqPos + 1).trim();
				}

				if (name.equalsIgnoreCase("$version")) {
					version = getIntCookieValue(value);
					if (currentCookie != null)
						currentCookie.setVersion(version);
				}

				// Any name not starting with '$' creates a new current cookie; if creation fails,
				// current becomes null, so the $Path and $Domain that follow are dropped.
				if (!name.startsWith("$")) {
					try {
						currentCookie = new Cookie(name, value);
						currentCookie.setVersion(version);
						cookieJar.addElement(currentCookie);
					}
					catch (IllegalArgumentException ie) {
						currentCookie = null;
						if (logger != null) {
							logger.logError(RB.getString(JRunCookieUtils.class, "JRunCookieUtils.CannotCreate", name, value));
						}
						else {
							ie.printStackTrace(System.err);
						}
					}
				}
				else {
					// area for cookie attributes - assign them to the current cookie
					if (name.equalsIgnoreCase("$path")) {
						if (currentCookie != null)
							currentCookie.setPath(value);
					}
					else if (name.equalsIgnoreCase("$domain")) {
						if (currentCookie != null)
							currentCookie.setDomain(value);
					}
				}
				begin2 = end2 + 1;
			}
			begin = end+1;
		}
	}


	/**
	 * A quoted value such as "\"1\"" gives 1; a null or non-numeric value throws inside the try
	 * and yields 0.
	 */
	private static int getIntCookieValue(String value) {
		int n = 0;
		try {
			// remove quoted Strings - there should only be numbers in them anyway
			if (value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			n = Integer.parseInt(value);
		}
		catch (Exception ex) {}

		return n;
	}
}
