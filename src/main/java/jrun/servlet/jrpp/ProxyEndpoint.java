package jrun.servlet.jrpp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

import jrun.servlet.JRunResponse;
import jrun.servlet.ServletConnection;
import jrun.servlet.ServletEngine;
import jrun.servlet.ServletMapping;
import jrun.servlet.io.ReusableBufferedInputStream;
import jrun.servlet.session.ReplicationIdService;

import solberel.cluster.ClusterableService;
import solberel.cluster.ServerInfo;
import solberel.logger.Logger;
import solberel.scheduler.WorkerThread;
import solberel.util.Cache;
import solberel.util.NoCaseContainer;
import solberel.util.ObjectArrayEnumeration;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Represents the "endpoint" of a proxied connection. The JRunProxyProtocol
 * is used to communicate from the non-JRun (proxy) web server to JRun what
 * the incoming request looks like (headers, method, etc) and to send the
 * outgoing response from JRun to the non-JRun (proxy) web server.
 * 
 * <p>This class is single-thread ONLY.  It assumes that within a given
 * thread it will read exactly one request and send one response (followed
 * by close).
 */
public final class ProxyEndpoint extends ServletConnection
	implements Runnable, JRunProxyProtocol, ProxyEndPointInterface 
{	
	Vector externalAttributeNames = new Vector();

	final JrppBufferedOutputStream cmdOut;

	final ReusableBufferedInputStream cmdIn;

	private final Logger logger;

	private byte[] readBuffer ;
	private String reqString;
	private int off;
	private final Socket socket;
	boolean hasRequest;
	private final JrppOutputStream proxyOut;
	private final JrppInputStream proxyIn;
	private final NoCaseContainer extraHeaders;
	private String pathTranslated;
	private String pathInfo;
	private String servletPath;
	DispatchTarget jrunTarget;
	private String remoteAddr;
	private String remoteHost;
	private String serverName;
	private int serverPort;
	private String remoteUser;
	private String authType;
	private String uri;
	private String query;
	private String method;
	private String protocol;
	private String sessionId;

	private boolean secure;

	private final ServletEngine engine;

	private static final Object NULL_HEADER = new Object();

	private static final NoCaseContainer requestHeaders;

	private boolean sendIndividualHeaders;

	private StringBuffer respHeaders;

	private final JRunProxyService svc;

	private final int timeout;
	
	private final JRunProxyClusterHelper clusterHelper;
	private boolean isClusteringEnabled;

	private final Cache realpathCache = new Cache(50) {
		protected Object fetch(Object key) {
			String path = (String) key;
			return getRealPathFromServer(path);
		}
	};
	
	/******
	 * Names of the proxied variables and their hash codes, used for fast lookup
	 */
	public static final String PATH_INFO = "PATH_INFO";
  public static final String PATH_TRANSLATED = "PATH_TRANSLATED";
  public static final String QUERY_STRING    = "QUERY_STRING";
  public static final String REMOTE_HOST     = "REMOTE_HOST";
  public static final String REMOTE_USER     = "REMOTE_USER";
  public static final String REMOTE_ADDRESS  = "REMOTE_ADDR";
  public static final String REQUEST_METHOD  = "REQUEST_METHOD";
  public static final String REQUEST_URI     = "URI";
  public static final String SCRIPT_NAME     = "SCRIPT_NAME";
  public static final String SERVER_NAME     = "SERVER_NAME";
  public static final String SERVER_PORT     = "SERVER_PORT";
  public static final String SERVER_PORT_SECURE = "SERVER_PORT_SECURE";
  public static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
    
  public static final int PATH_INFO_HASH = PATH_INFO.hashCode();
  public static final int PATH_TRANSLATED_HASH = PATH_TRANSLATED.hashCode();
  public static final int QUERY_STRING_HASH = QUERY_STRING.hashCode();
  public static final int REMOTE_HOST_HASH = REMOTE_HOST.hashCode();
  public static final int REMOTE_USER_HASH = REMOTE_USER.hashCode();
  public static final int REMOTE_ADDRESS_HASH = REMOTE_ADDRESS.hashCode();
  public static final int REQUEST_METHOD_HASH = REQUEST_METHOD.hashCode();
  public static final int REQUEST_URI_HASH = REQUEST_URI.hashCode();
  public static final int SCRIPT_NAME_HASH = SCRIPT_NAME.hashCode();
  public static final int SERVER_NAME_HASH = SERVER_NAME.hashCode();
  public static final int SERVER_PORT_HASH = SERVER_PORT.hashCode();
  public static final int SERVER_PORT_SECURE_HASH = SERVER_PORT_SECURE.hashCode();
  public static final int SERVER_PROTOCOL_HASH = SERVER_PROTOCOL.hashCode();

	
	static {
		requestHeaders = new NoCaseContainer();
		requestHeaders.put("Accept-Charset", NULL_HEADER);
		requestHeaders.put("Accept-Language", NULL_HEADER);
		requestHeaders.put("Content-Type", NULL_HEADER);
		requestHeaders.put("Content-Length", NULL_HEADER);
		requestHeaders.put("Cookie", NULL_HEADER);
		requestHeaders.put("Connection", NULL_HEADER);
		requestHeaders.put("Host", NULL_HEADER);
		requestHeaders.put("If-Modified-Since", NULL_HEADER);
		requestHeaders.put("Referer", NULL_HEADER);
	}

	ProxyEndpoint(JRunProxyService svc, Socket socket, int timeout)
		throws IOException, Exception 
	{
		// Reads the command stream and the request body from one socket, and writes all replies
		// and the response back on that same socket.
		super(svc.getMetrics(), svc.getInputMetricIndex(), svc.getOutputMetricIndex());
		// Starts at four bytes, just enough for one int; readFully(int) grows it on demand.
		readBuffer = new byte[4];
		engine = svc.getServletEngine();
		logger = svc.getLogger();
		extraHeaders = new NoCaseContainer();
		OutputStream socketOut = socket.getOutputStream();
		InputStream socketIn = socket.getInputStream();
		cmdIn = new ReusableBufferedInputStream(socketIn);
                // cmdOut and proxyOut both write to socketOut, so any buffered commands must be
                // flushed before body bytes go out through proxyOut.
                cmdOut = new JrppBufferedOutputStream(socketOut, 1500);
		proxyOut = new JrppOutputStream(this, socketOut);
		proxyIn = new JrppInputStream(this);
		super.setInputStream(proxyIn);
		this.socket = socket;
		this.svc = svc;
		this.timeout = timeout;
	        this.clusterHelper = svc.getClusterHelper();	
                // Read once here; a later change to the helper's setting does not reach this
                // endpoint.
                this.isClusteringEnabled = clusterHelper.isClusteringEnabled();
	}

	Socket getSocket() {
		return socket;
	}

	public void closeInputStream() throws IOException {
		// Drops any buffered command bytes, then drains the unread request body so the next
		// command starts at a clean point.
		cmdIn.resetBuffer();
		proxyIn.readRemaining();
	}

	/**
	 * The order is fixed: server load, returned attributes, then END, which tells the web server
	 * the response is complete.
	 */
	public void close() throws IOException {
		// write server load for load balancing algorithms
		if (hasRequest && isClusteringEnabled) {
			setServerLoad();
		}

		// write attributes that need to be sent back
		int nAttr = externalAttributeNames.size();
		// Only attributes that arrived from the web server are echoed back, and only while their
		// current value is still a String.
		for (int i = 0; i < nAttr; i++) {
			String name = (String) externalAttributeNames.elementAt(i);
			String value = (String) getAttribute(name);
			if (value != null) {
				cmdOut.writeInt(ATTRIBUTE);
				cmdOut.writeString(name);
				cmdOut.writeString(value);
			}
		}
		// tell httpd we are done
		cmdOut.writeInt(END);
		cmdOut.flush();
		
		// setup for next request
		cmdIn.resetBuffer();
		setInputStream(proxyIn);
	}

	void destroy(boolean isBusy) {
		try {
			// BUSY is written and flushed before the output side is shut down, otherwise it could
			// never reach the web server.
			if (isBusy) {
				// tell the web server we are busy
				cmdOut.writeInt(BUSY);
				cmdOut.flush();
			}
			socket.shutdownOutput();
			socket.close();
		} catch (IOException ex) {
			if (logger.isDebugEnabled()) {
				logger.logDebug(RB.getString(this, "ProxyService.ExWhileClosing"), ex);
			}
			// The socket is still closed even if writing BUSY or shutting down output failed.
			try { socket.close(); } catch (IOException e) { }
		}
	}

	protected void readRequest() throws IOException {
		super.readRequest();

		if (!svc.getCacheRealPath()) {
			// With real-path caching off, the cache lives for only one request.
			realpathCache.clear();
		}
		// Every per-request field is reset here, because an endpoint is reused for request after
		// request on the same socket.
		extraHeaders.clear();
		servletPath = null;
		pathInfo = null;
		pathTranslated = null;
		serverName = null;
		remoteHost = null;
		remoteAddr = null;
		remoteUser = null;
		authType = null;
		protocol = null;
		method = null;
		query = null;
		uri = null;
		serverPort = -1;
		secure = false;
		// clear existing attributes that are set on the other end
		externalAttributeNames.setSize(0);
		jrunTarget = null;
		resetBuffer();
		setBufferSize(3000);
		hasRequest = false;
		committed = false;

		long now = System.currentTimeMillis();
		long expire = now + timeout;
		// Polls in one-second slices so a shutdown of the worker thread is noticed while idle; the
		// full timeout is enforced through expire.
		socket.setSoTimeout(1000);

		int command;

		while (true) {
			try {
				command = readInt();
			} catch (InterruptedIOException iex) {
				now = System.currentTimeMillis();

				// check for thread shutdown
				if (((WorkerThread) Thread.currentThread()).isShutdown()) {
					// Rethrowing ends the wait; a shutdown always wins over a still-open timeout
					// window.
					throw iex;
				}
				// see if timeout waiting for data
				if (now >= expire) {
					if (Trace.clusterjrpp)
						Trace.trace("JRPP socket receive timeout, destroying thread");
					throw iex;
				}
				// just in case during wait interrupt performed
				Thread.interrupted();
				continue;
			}
			// we got a command, continue like normal
			socket.setSoTimeout(timeout);

			switch (command) {
				case READY :
					if (!svc.isServerReady())
						throw new FileNotFoundException(
							"JRun web apps not finished deploying");
					break;
					
				case REQUEST_TEXT :
					// A text request also selects text responses: headers are collected and sent
					// as one HEADERS block at commit.
					sendIndividualHeaders = false;
					parseHeaders(readString());
					hasRequest = true;
					proxyIn.setContentLength(getContentLength());
					return;

				case REQUEST :
				case REQUEST_CLUSTERED :
					if (!svc.isServerReady())
						throw new FileNotFoundException(
							"JRun web apps not finished deploying");
					sendIndividualHeaders = true;
					// The binary request is read whole into readBuffer, and then parsed from
					// memory by parseInt/parseString.
					int len = readInt();
					if (metrics != null) {
						metrics.updateMetric(bytesIn, len);
					}
					readFully(len);
					off = 0;
					// Maps each byte to one char (high byte 0), so char offsets in reqString equal
					// byte offsets in readBuffer, which is what parseString relies on.
					reqString = new String(readBuffer, 0, 0, len);
					parseHeaders();
					hasRequest = true;
					proxyIn.setContentLength(getContentLength());

					if (isClusteringEnabled && ( command == REQUEST_CLUSTERED)) {
						int currSeq = svc.getClusterSequence();
						if (currSeq != 0) {
							// The cluster sequence is sent ahead of the response, and only when it
							// is nonzero.
							cmdOut.writeInt(CLUSTER_SEQUENCE, currSeq);
						}
					}
	 
					return;

				case GET_PROPERTY :
					proxyGetProps();
					break;

				case ATTRIBUTE : {
						String name = readString();
						String value = readString();
						setAttribute(name, value);
						break;
					}

				case TARGET :
					// A TARGET can come before the request; readRequest resets jrunTarget to null
					// each time.
					jrunTarget = new DispatchTarget(readString());
					break;

				default : break;
			}
		}
	}

	protected void proxyGetProps() throws IOException
	{
		String name = readString();
		StringBuffer buf = new StringBuffer();

		// Reply layout: PROPERTY, one string value, optional CLUSTER_SEQUENCE, then END.
		cmdOut.writeInt(PROPERTY);

		if (name.equals("servlet-mappings")) {
			Iterator iterator = engine.getExpandedMappings().iterator();

			for (; iterator.hasNext(); ) {
				ServletMapping mapping = (ServletMapping) iterator.next();

				// The "/" mapping is left out of the list.
				if (!"/".equals(mapping.getPath())) {
					String s = mapping.toString();
					buf.append(s );
					buf.append("\n");
				}
			}

			String s = buf.toString();
			cmdOut.writeString(s);
		}
		else if (name.equals("clustered-servers")) {
			boolean bClustered = false;
			try {
				// get the list of peer remote objects
				ArrayList clusterMembers = (ArrayList) clusterHelper.getPeers().clone();

				// use the DNS name even if client specified IP address
				String sClientHostName = socket.getInetAddress().getHostName();
				String sClientIP       = socket.getInetAddress().getHostAddress();

				if (isClusteringEnabled && !clusterMembers.isEmpty()) {
					bClustered= true;

					try {
						// find out how to contact the peers
						for (Iterator it = clusterMembers.iterator(); it.hasNext();) {
							try {
								ClusterableService cs =
									(ClusterableService) it.next();
								JRunProxyClusterHelperRemote chRem = (JRunProxyClusterHelperRemote) cs.toStub();
								ServerInfo info = cs.getServerInfo();

								// get the IP address to return to the client
								String sHost = chRem.getJrppHost();
								if ("*".equals(sHost)) {
									sHost = info.getIP();
								}

								// get the JRPP hostname identifier to return to the client
								String sName = info.getHost();

								// get the JRPP port to return to the client
								String sPort = chRem.getJrppPort();

								// write in the following format: host=host_ip:jrpp_port
								String s = sName + "="+ sHost + ":" + sPort;

								buf.append(s);
								buf.append("\n");
							} catch (RemoteException e) {
								// unreachable peers are skipped, any other failure aborts the report
								if ( e.detail instanceof ConnectException ) {
									String msg = "    could not return a clustered-server because unreachable " + e.getLocalizedMessage();
									if (logger.isDebugEnabled()) {
										logger.logDebug(msg);
									} 
									else if (Trace.clusterjrpp) {
										Trace.trace(msg);
									}
								} 
								else {	
									// Any RemoteException other than an unreachable peer aborts
									// the whole list.
									throw e;
								}
							}
						}
					}
					catch (java.rmi.RemoteException re) {
						bClustered = false;
            // On abort the reply is a lone newline and no cluster sequence is sent.
            buf.replace(0, buf.length(), "\n");
						String msg = "  could not report clustered-servers: " + re.getMessage();
            if (logger.isDebugEnabled()) {
                logger.logDebug(msg);
            } else if (Trace.clusterjrpp) {
                Trace.trace(msg);
            }
					}
				}
				else {
					String sPort = (new Integer(svc.getPort())).toString();
					String sHost;

					// if the client is on the same system
					if ( "127.0.0.1".equals(sClientIP)) {
						sHost = sClientIP;
						String s = sClientHostName + "="+ sHost + ":" + sPort;
						buf.append(s);
						buf.append("\n");
					}
					// if the client from an external system
					else {
						String sBind = svc.getBindAddress();
						// not bound to an IP address, and client is remote then
						// report every address of the local host
						if ("*".equals(sBind)) {
							try {
								String sLocalName = InetAddress.getLocalHost().getHostName();
								InetAddress[] inaHosts = InetAddress.getAllByName(sLocalName);
								for (int i = 0 ; i < inaHosts.length; i++) {
									sHost = inaHosts[i].getHostAddress();
									// Lines get an index suffix per address, for example
									// "host_0=...", "host_1=...", so the names stay distinct.
									String s = sClientHostName + "_" + i + "="+ sHost + ":" + sPort;
									buf.append(s);
									buf.append("\n");
								}
							}
							catch (UnknownHostException uhe) {
								// but if unknown, set it to localhost
								sHost = "127.0.0.1";
								String s = sClientHostName + "="+ sHost + ":" + sPort;
								buf.append(s);
								buf.append("\n");
							}
						}
						// bound to specific IP address
						else {
							String s = sClientHostName + "="+ sBind + ":" + sPort;
							buf.append(s);
							buf.append("\n");
						}
					}
				}
			}
			catch (Exception e) {
				// Whatever was collected in buf before the failure is still sent by the finally
				// block.
				e.printStackTrace();
			} finally {
				// return the clustered servers
				String s = buf.toString();
				cmdOut.writeString(s);
		
				if (bClustered) {
					if (Trace.clusterjrpp)
						Trace.trace("  reported clustered-servers: " + s);
				    // set the cluster sequence id
					int currSeq = svc.getClusterSequence();
					if (currSeq != 0) {
						cmdOut.writeInt(CLUSTER_SEQUENCE, currSeq);
						if (Trace.clusterjrpp) {
							Trace.trace("  reported cluster_seq: " + currSeq);
						}
					}
				}
			}
		}
		else if (name.equals("server-props")) {
			// get the algorithm
			String s= "algorithm=" + svc.getLoadBalancingAlgorithm();
			buf.append(s);
			buf.append("\n");

			// get the weight
			s = "weight=" + svc.getServerWeight();
			buf.append(s);
			buf.append("\n");

			// get mapcheck
			s = "mapcheck=" + svc.getMapCheck();
			buf.append(s);
			buf.append("\n");

			// get sticky sessions
			s = "sticky=" + svc.getStickySessions();
			buf.append(s);
			buf.append("\n");

			// get the replication identifier
			try {
				// If the replication service cannot be had, the rep_id line is left out and the
				// other lines are still sent.
				ReplicationIdService ris = engine.getReplicationIdService();
				s = "rep_id=" + ris.getReplicationId();
				buf.append(s);
				buf.append("\n");
			}
			catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.logDebug(RB.getString(this,"ProxyService.NoReplicationIdService"),e);
				}
			}

			cmdOut.writeString(buf.toString());
		}
		else {
			// An unknown property name gets an empty value, so the reply layout stays the same.
			cmdOut.writeString("");
		}
		cmdOut.writeInt(END);
		cmdOut.flush();
	}

	private String getRealPathFromServer(String path) {
		try {
			cmdOut.writeInt(GET_REAL_PATH);
			cmdOut.writeString(path);
			cmdOut.flush();
			String realPath = readString();
			// The web server sends an empty string when it has no real path; that becomes null
			// here.
			if ((realPath != null) && (realPath.length() == 0)) {
				realPath = null;
			}
			return realPath;
		} catch (IOException e) {
			// I/O failures are logged and reported as null rather than thrown to the servlet.
			logger.logError(RB.getString(this,"ProxyEndpoint.GetRealPathError"), e);
			return null;
		}
	}

	public String getRealPath(String path) {
		// Each miss costs a GET_REAL_PATH round trip on the command stream.
		return (String) realpathCache.get(path);
	}

	void readFully(int len) throws IOException {
		// The buffer only grows, so a large request keeps its large buffer for later requests.
		if (len > readBuffer.length) {
			readBuffer = new byte[len];
		}

		readFully(readBuffer, 0, len);
	}

	void readFully(byte[] b, int off, int len) throws IOException {
		int count;

		while (len > 0) {
			count = cmdIn.read(b, off, len);
			// A read of -1 (end of stream) or 0 ends the request with EOFException rather than
			// looping forever.
			if (count <= 0) {
				throw new EOFException();
			}
			off += count;

			len -= count;
		}
	}

	int readInt() throws IOException {
		readFully(4);
		off = 0;
		return parseInt();
	}

	int parseInt() {
		int o = off;
		// Big-endian four bytes, for example 00 00 01 2C gives 300. The first byte needs no mask
		// because shifting by 24 drops everything above it.
		int i =
			((readBuffer[o++] << 24) | ((readBuffer[o++] << 16) & 0xFF0000)
				| ((readBuffer[o++] << 8) & 0xFF00) | (readBuffer[o++] & 0xFF));

		off = o;
		return i;
	}

	String parseString() {
		int len = parseInt();
		// A length of zero or less yields null and does not move off.
		if (len > 0) {
			off += len;
			return reqString.substring(off - len, off);
		}
		return null;
	}

	String readString() throws IOException {
		int len = readInt();
		if (len > 0) {
			readFully(len);
			// Overwrites readBuffer, so any earlier content that was still unparsed is lost.
			return new String(readBuffer, 0, 0, len);
		}
		return null;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setServerLoad() {
		try {
			// Get current server load. Value should have been set previously.
			Object attr = getAttribute(JRunProxyService.SERVER_LOAD_ATTRIBUTE);
			if (attr != null) {
				String s = attr.toString();
				// SERVER_LOAD is written only when the load attribute is set.
				cmdOut.writeInt(SERVER_LOAD, (new Integer(s)).intValue());
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		// The class is Runnable only to fit the interface; the endpoint is driven through
		// readRequest and close.
		throw new IllegalStateException("ProxyEndpoint.run() should never be called");
	}

	public void writeStatus(int status, String reason) throws IOException {
		cmdOut.writeInt(STATUS, status);
		cmdOut.writeString(reason);
		if (!sendIndividualHeaders) {
			// Text mode starts a fresh header block per response, so writeStatus must come before
			// writeHeader.
			respHeaders = new StringBuffer();
		}
	}

	public void writeHeader(String name, String value) throws IOException {
		if (sendIndividualHeaders) {
			cmdOut.writeInt(HEADER);
			cmdOut.writeString(name);
			cmdOut.writeString(value);
		} else {
			respHeaders.append(name).append(": ").append(value).append("\r\n");
		}
	}

	public ServletOutputStream commit() throws IOException {
		if (!committed) {
			// Server and Date are dropped from the outgoing headers before they are committed.
			headersOut.remove("Server");
			headersOut.remove("Date");
			super.commitHeaders();
			if (!sendIndividualHeaders) {
				cmdOut.writeInt(HEADERS);
				String s = respHeaders.toString();
				cmdOut.writeString(s);
			}
			// Flushing here puts the status and headers on the socket ahead of any body bytes from
			// proxyOut.
			cmdOut.flush();
		}
		return proxyOut;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
		String h = null;
		Object o = headersIn.get(name);
		if (o instanceof String) {
			h = (String) o;
		} else {
			// For example "HTTP_USER_AGENT" is retried as "USER-AGENT".
			String newName = name;
			if (newName.indexOf('_') != -1) {
				if (newName.regionMatches(true, 0, "http_", 0, 5)) {
					newName = newName.substring(5);
				}
				newName = newName.replace('_', '-');
				o = headersIn.get(newName);
				if (o instanceof String) {
					return (String) o;
				}
			}

			// don't try to get header data from webserver if we
			// know what component was responsible for sending it
			if (requestHeaders.get(newName) != null) {
				return null;
			}

			o = extraHeaders.get(name);
			if (o instanceof String) {
				h = (String) o;
			} else {
				// NULL_HEADER marks a name already asked for and not found, so it is not asked for
				// again.
				if (o == NULL_HEADER) {
					h = null;
				} else {
					try {
						cmdOut.writeInt(GET_HEADER);
						cmdOut.writeString(name);
						cmdOut.flush();
						h = readString();
					} catch (Exception e) {
						logger.logError(RB.getString(this,"JrppRequest.ErrorReadingHeader",  name), e  );
						h = null;
					}
					// Cached under the name as given, not the rewritten one.
					extraHeaders.put(name, h == null ? NULL_HEADER : h );
				}
			}
		}
		return h;
	}

	/**
	 * Enumerates header values associated with the given header name.
	 * <p>
	 * The case of header names is not significant.
	 * 
	 * @param name
	 *            the name of the header whose value to enumerate.
	 * 
	 * @return an enumeration of <code>String</code> objects.
	 */
	public Enumeration getHeaders(String name) {
		String[] v;
		// getHeader runs first so that a header fetched from the web server is in extraHeaders for
		// getAll.
		if (getHeader(name) != null) {
			v = headersIn.getAll(name);
			if (v == null) {
				v = extraHeaders.getAll(name);
			}
			if (v == null) {
				v = new String[0];
			}
		} else {
			v = new String[0];
		}
		return new ObjectArrayEnumeration(v);
	}

	/**
	 * Enumerates header names present in this request.
	 * 
	 * @return enumeration of header names as strings.
	 */
	public Enumeration getHeaderNames() {
		// Headers fetched on demand through getHeader are not listed here.
		return headersIn.keys();
	}

	protected void parseHeaders(String header)
	{
		String name, value;
		int indexOf, start = 0, endValue;
		// Stops at the first line without a colon or a CR; the value is taken to begin two chars
		// after the colon (": ").
		while ((indexOf = header.indexOf(':', start)) != -1
			   && (endValue = header.indexOf(13, indexOf + 2)) != -1 )
		{
			// Each header is "NAME: value" followed by CR/LF, for example
			//   REMOTE_HOST: <host name>
			name = header.substring(start, indexOf);
			value = header.substring(indexOf + 2, endValue);
			start = endValue + 2; // continue parsing after CR/LF
			// compare hash codes first to speed up the lookup
			int hash = name.hashCode(); 

			// The hash test is a cheap early reject before the string compare.
			if ( (hash == QUERY_STRING_HASH) && (name.equals(QUERY_STRING)) ) 
			{
				// Empty values become null, the same as an absent variable.
				query = value.length() > 0 ? value : null;
			} 
			else if ( (hash == REMOTE_HOST_HASH) && (name.equals(REMOTE_HOST)) ) 
			{
				remoteHost = value.length() > 0 ? value : null;
			} 
			else if ( (hash == REMOTE_ADDRESS_HASH) && (name.equals(REMOTE_ADDRESS)) ) 
			{
				remoteAddr = value.length() > 0 ? value : null;
			} 
			else if ( (hash == REQUEST_METHOD_HASH) && (name.equals(REQUEST_METHOD)) ) 
			{
				method = value.length() > 0 ? value : null;
			} 
			else if ( (hash == REQUEST_URI_HASH) && (name.equals(REQUEST_URI)) ) 
			{
				uri = value.length() > 0 ? value : null;
			}
			else if ( (hash == SERVER_NAME_HASH) && (name.equals(SERVER_NAME)) )
			{
				serverName = value.length() > 0 ? value : null;
			} 
			else if ( (hash == SERVER_PORT_HASH) && (name.equals(SERVER_PORT)) )
			{
				try {
					serverPort = Integer.parseInt(value);
				} 
				catch (IllegalArgumentException e) {
					serverPort =  -1;
				}
			} 
			else if ( (hash == SERVER_PROTOCOL_HASH) && (name.equals(SERVER_PROTOCOL)) )
			{
				protocol = value.length() > 0 ? value : null;
			} 
			else if ( (hash == PATH_TRANSLATED_HASH) && (name.equals(PATH_TRANSLATED)) )
			{
				pathTranslated = value.length() > 0 ? value : null; 
			} 
			else if ( (hash == PATH_INFO_HASH) && (name.equals(PATH_INFO)) )
			{
				pathInfo = value.length() > 0 ? value : null;
			} 
			else if ( (hash == SCRIPT_NAME_HASH) && (name.equals(SCRIPT_NAME)) )
			{
				servletPath = value.length() > 0 ? value : null;
			} 
			else if ( (hash == SERVER_PORT_SECURE_HASH) && (name.equals(SERVER_PORT_SECURE)) )
			{
				try {
					int val = Integer.parseInt(value);					
					secure = val != 0;
				} 
				catch (IllegalArgumentException e) {
					secure = false;
				}
			} 
			else 
			{
				// Any name that is not a known variable is kept as an ordinary request header.
				headersIn.add(name, value);
			}
		}

		if (uri == null) {
			// Builds the URI from the script name and path info, for example "/app/s" + "/x" gives
			// "/app/s/x"; the path info is not added when it equals the script name.
			uri = servletPath;
			if (!uri.equals(pathInfo) && (pathInfo != null)) {
				uri = uri + pathInfo;
			}
		}
	}

	void parseHeaders() throws IOException {
		int command;
		String name, value;

		// 31 ends the list of request headers
		while ((command = parseInt()) != REQUEST) {
			switch (command) {
				case ATTRIBUTE :
					name = parseString();
					value = parseString();
					setAttribute(name, value);
					break;
				case REQ_QUERY :
					query = parseString();
					break;
				case REQ_REMOTE_HOST :
					remoteHost = parseString();
					break;
				case REQ_REMOTE_ADDR :
					remoteAddr = parseString();
					break;
				case REQ_METHOD :
					method = parseString();
					break;
				case REQ_URI :
					uri = parseString();
					break;
				case REQ_SERVER_NAME :
					serverName = parseString();
					break;
				case REQ_SERVER_PORT :
					try {
						serverPort = Integer.parseInt(parseString());
					} catch (IllegalArgumentException e) {
						serverPort = -1;
					}
					break;
				case REQ_PROTOCOL :
					protocol = parseString();
					break;
				case REQ_PATH_TRANSLATED :
					pathTranslated = parseString();
					break;
				case REQ_PATH_INFO :
					pathInfo = parseString();
					break;
				case REQ_SCRIPT_NAME :
					servletPath = parseString();
					break;
				case TARGET :
					jrunTarget = new DispatchTarget(parseString());
					break;
				case REQ_SECURE :
					// Only "1" sets secure; any other value leaves it false as reset in
					// readRequest.
					if ("1".equals(parseString())) {
						secure = true;
					}
					break;
				case REQ_HEADER :
					name = parseString();
					value = parseString();
					// A header with no name is skipped; one with no value is stored as "".
					if (name != null) {
						headersIn.add(name, value != null ? value : "");
					}
					break;
				case REQ_REMOTE_USER :
					remoteUser = parseString();
					break;
				case REQ_AUTH_TYPE :
					authType = parseString();
					break;
				case REQ_SESSION_ID :
					sessionId = parseString();
					break;
				default :
					// Unknown commands fail the request, because their payload length is not known
					// and parsing cannot go on.
					throw new IOException(RB.getString(this,"JrppRequest.UnknownCommand",  "" + command ) );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getRemoteAddr()
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getRemoteHost()
	 */
	public String getRemoteHost() {
		return remoteHost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getServerName()
	 */
	public String getServerName() {
		return serverName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getServerPort()
	 */
	public int getServerPort() {
		return serverPort;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getRequestURI()
	 */
	public String getRequestURI() {
		return uri;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequest#getQueryString()
	 */
	public String getQueryString() {
		return query;
	}

	public String getMethod() {
		return method;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public String getAuthType() {
		return authType;
	}

	/**
	 * if we are getting request headers from a remote system or proxy
	 * we want to recreate the scheme so return http or https as appropriate.
	 * user apps which need this value will be able to get it.
	 */
	public String getScheme() {
		if (isSecure()) {
			return "https";
		} else {
			return "http";
		}
	}

	/**
	 * Flushes the buffered output to the client.
	 */
	public void flushBuffer() throws IOException {
		proxyOut.flush();
	}

	/**
	 * Returns the current buffer size.
	 * 
	 * @return size of the buffer in bytes.
	 */
	public int getBufferSize() {
		return proxyOut.out.getBufferSize();
	}

	/**
	 * Returns the stream used to write data back to the client.
	 * 
	 * @return the stream used to write data back to the client.
	 */
	public ServletOutputStream getOutputStream() throws IOException
	{
		return proxyOut;
	}

	/**
	 * Clears the data stored in the buffer.
	 * 
	 * @exception IllegalStateException
	 * if data has been committed to the client via the input stream
	 * or the writer.
	 * 
	 * @see #setBufferSize
	 */
	public void resetBuffer() 
	{
		if (committed) {
			throw new IllegalStateException(RB.getString(this, "JRunResponse.Committed")); 
		}
		proxyOut.out.resetBuffer();
	}

	/**
	 * Sets the size of the buffer to used with this stream. The output stream
	 * will create a buffer at least as big as the size requested. The actual
	 * buffer size used can be found using <code>getBufferSize</code>.
	 * 
	 * @exception IllegalStateException
	 * if data has been committed to the client via the input stream
	 * or the writer.
	 * 
	 * @param size the size of the buffer.
	 */
	public void setBufferSize(int size) 
	{
		if (committed) {
			throw new IllegalStateException(RB.getString(JRunResponse.class, "JRunResponse.Committed")); 
		}
		proxyOut.setBufferSize(size);
	}

	/*
	 * Attributes whose names start with javax.servlet.request. may come from
	 * the web server in a form that servlets cannot use directly. Those are
	 * converted here and are not sent back to the web server on close.
	 */
	public void setAttribute(String name, String value) {

		// The key size arrives as text and is stored as an Integer; if it does not parse, no
		// attribute is set.
		if (name.trim().equals("javax.servlet.request.key_size")) {

			try {
				Integer iValue = new Integer(value.trim());
				super.setAttribute(name, iValue);
			} catch (NumberFormatException objEx) {
				if (logger.isDebugEnabled()) {
					logger.logDebug("Unable to infer the key size", objEx);
				}
			}

		} else if (name.equals("javax.servlet.request.X509Certificate")) {
			try {
				if (value != null) {
					X509Certificate[] objCertificate = new X509Certificate[1];
					// The certificate received from the web server is not
					// in binary form.
					// Convert it to a binary form and extract the information.
					int certLength = value.length();
					byte[] certBuff = new byte[certLength];
					for (int i = 0; i < certLength; i++) {
						// Each char is cut to its low byte, so the value must carry one byte per
						// char.
						certBuff[i] = (byte) value.charAt(i);
					}
					CertificateFactory certFactory =
						CertificateFactory.getInstance("X.509");
					objCertificate[0] =
						(X509Certificate) certFactory.generateCertificate(
							new ByteArrayInputStream(certBuff));
					setAttribute(name, objCertificate);
				}
			} catch (CertificateException objEx) {
				if (logger.isDebugEnabled()) {
					logger.logDebug("Unable to create the certificate", objEx);
				}
			}
		} else if (name.equals("javax.servlet.request.cipher_suite")) {
			// Stored as given, but not tracked, so close does not send it back.
			super.setAttribute(name, value);
		} else {
			super.setAttribute(name, value);
			// Tracked so close sends the current value back to the web server.
			externalAttributeNames.addElement(name);
		}

	}
}
