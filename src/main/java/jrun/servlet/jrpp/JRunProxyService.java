/*
 * Accepts connections for the JRPP proxy protocol and runs them through the servlet engine, while
 * also holding the load-balancing settings and the cluster sequence number. init finds the servlet
 * engine through the ServletEngineService MBean and creates a JRunProxyClusterHelper; the
 * lifecycle methods then start, stop and destroy that helper together with the network service.
 * For each connection, createRunnable accepts a socket and wraps it in a ProxyEndpoint,
 * swapRunnable reads the request and applies the single-IP licence check, and invokeRunnable
 * dispatches it to the engine. The cluster helper writes the sequence through setClusterSequence,
 * which keeps only the highest value.
 */
package jrun.servlet.jrpp;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.net.ssl.SSLSocket;

import jrun.servlet.ServletEngine;
import jrun.servlet.network.NetworkService;

import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceException;
import solberel.license.LicenseService;
import solberel.util.RB;
import solberel.util.Trace;

public class JRunProxyService
    extends NetworkService
    implements JRunProxyServiceMBean, JRunProxyInterface
{

    private ServletEngine engine;
    private String loadBalancingAlgorithm = "ROUNDROBIN";
    private int serverWeight = 1;
    private int mapCheck = 10;
    private int stickySessions = 1;
    private JRunProxyClusterHelper clusterHelper = null;
    /**
     * Volatile so getClusterSequence can read it without taking seqLock; writes still go through
     * the lock in setClusterSequence.
     */
    private volatile int clusterSeq = 0;
    private Object seqLock = new Object();

    /**
     * Starts false and is set true by any non-empty key store, key store password or trust store;
     * nothing in this class sets it back to false.
     */
    private boolean bSSL = false;
    private boolean cacheRealPath = true;
    /**
     * Caches a true readiness result so the deployer MBean is not queried again while the server
     * status stays the same.
     */
    private boolean bServerReady = false;


    public static final String SERVER_LOAD_ATTRIBUTE =
        "jrun.servlet.jrpp.ProxyService.serverload";


    public String getServletInfo()
    {
        return "JRunProxyService";
    }


    public void init()
        throws Exception
    {
        super.init();
        ObjectInstance oi = findObjectInstance("ServletEngineService");
        // Without the servlet engine service there is nothing to dispatch to, so init fails
        // instead of leaving engine null.
        if (oi == null) {
            throw new ServiceException(RB.getString(this, "ProxyService.NoServletEngine"));
        }

        engine = (ServletEngine) invokeMethod(oi.getObjectName(), "getServletEngine", null, null);
        // The helper gets this service so it can read the bind address and port and push sequence
        // numbers back.
        clusterHelper = new JRunProxyClusterHelper(this);
        clusterHelper.setBindToJNDI(true);

        clusterHelper.init();
        // Status values are set before and after each lifecycle step, so observers can tell a step
        // in progress from one that has finished.
        updateStatus(1);
    }

    public void start()
        throws Exception
    {
        updateStatus(2);
        super.start();
        // The helper starts only after the network service, and its start is where it looks up the
        // cluster manager.
        if (clusterHelper != null) clusterHelper.start();
        updateStatus(3);
    }

    public void stop()
        throws Exception
    {
        updateStatus(4);
        super.stop();
        if (clusterHelper != null) clusterHelper.stop();
        updateStatus(5);
    }

    public void destroy()
        throws Exception
    {
        // Reverse of init: the helper is torn down before the network service it was created for.
        if (clusterHelper != null) clusterHelper.destroy();
        super.destroy();
        updateStatus(0);
    }

    protected Socket accept()
        throws IOException, InterruptedException
    {

        if (bSSL) {
            return (SSLSocket) super.accept();
        }
        return super.accept();
    }

    public Runnable createRunnable()
        throws InterruptedException
    {
        Socket socket = null;
        try
        {

            if (bSSL) {
               // Both branches build the same endpoint; only the SSL branch casts the accepted
               // socket, and Nagle is turned off so small proxy frames go out at once.
               socket = (SSLSocket) super.accept();
               socket.setTcpNoDelay(true);
               return new ProxyEndpoint(this, socket, getTimeoutMs());
            }
            else {
               socket = accept();
               socket.setTcpNoDelay(true);
               return new ProxyEndpoint(this, socket, getTimeoutMs());
            }

        }
        catch (InterruptedIOException iex)
        {
            // An accept timeout becomes InterruptedException, the type this method declares for
            // being interrupted.
            throw new InterruptedException();
        }
        catch (InterruptedException intex)
        {
            throw intex;
        }
        catch (IOException ex)
        {
            // socket is non-null here only when accept succeeded and setTcpNoDelay then failed, so
            // the half-set-up socket is closed.
            if (socket != null) {
                try { socket.close(); } catch (IOException e) { }
            }

            if (getLogger().isErrorEnabled())
            {
                getLogger().logError(ex.getMessage(), ex);
            }

            // An accept failure yields null instead of an exception.
            return null;
        }
        catch (Exception e)
        {
            if (getLogger().isErrorEnabled())
            {
                getLogger().logError(e.getMessage(), e);
            }

            return null;
        }
    }

    public Runnable swapRunnable(Runnable r)
        throws InterruptedException
    {
        ProxyEndpoint conn = (ProxyEndpoint)r;

        // An endpoint without a socket produces no runnable.
        if (conn.getSocket() != null)
        {
            try
            {
                conn.readRequest();

                // A client address outside the licence's allowed IPs is logged and its connection
                // is dropped with destroy(false).
                if (singleIP)
                {
                    InetAddress addr = InetAddress.getByName(conn.getRemoteAddr());
                    if (!LicenseService.checkRestrictedIPs(addr))
                    {
                        getLogger().logError(RB.getString(this, "TcpServiceEndpoint.InvalidConnectSingleIP",
                            LicenseService.getAllowedIPs(), conn.getRemoteAddr()));
                        conn.destroy(false);

                        return null;
                    }
                }


                return conn;
            }
            catch (InterruptedIOException iex)
            {
                throw new InterruptedException();
            }
            catch (FileNotFoundException eeex)
            {
                getLogger().logDebug(eeex.getMessage());

                // A missing-resource failure ends the connection with destroy(true), unlike the
                // other failures here, which use destroy(false).
                conn.destroy(true);

                return null;
            }
            // the webserver has closed its socket -- destroy the connection
            catch (EOFException eex)
            {
                if (getLogger().isDebugEnabled())
                {
                    getLogger().logDebug("webserver closed it's socket");
                }

                conn.destroy(false);

                return null;
            }
            catch (IOException ex)
            {
                // Socket errors are traced and logged only at debug level; any other I/O error is
                // logged as an error, and either way the connection is destroyed.
                if (ex instanceof SocketException) {
                   if (Trace.clusterjrpp) {
                      Trace.trace("socket exception " + ex.getMessage());
                   }
                   if (getLogger().isDebugEnabled()) {
                     getLogger().logDebug(ex.getMessage(),ex);
                   }
                }
                else {
                  getLogger().logError(ex.getMessage(), ex);
                }

                conn.destroy(false);

                return null;
            }
        }

        return null;
    }

    public void destroyRunnable(Runnable r, int reason)
    {
        // Only reason 1 leads to destroy(true); every other reason code uses destroy(false).
        if(reason == 1)
        {
            ((ProxyEndpoint)r).destroy(true);
        }
        else
        {
            ((ProxyEndpoint)r).destroy(false);
        }
    }

    public void invokeRunnable(Runnable r)
    {
        ProxyEndpoint endpoint = (ProxyEndpoint)r;

        // Dispatch happens only when a request was read and no jrunTarget is set, but metrics
        // count every endpoint that has a request.
        if(endpoint.hasRequest)
        {
            if(endpoint.jrunTarget == null)
            {
                try
                {
                    engine.dispatch(endpoint);
                }
                catch(RuntimeException re)
                {
                    getLogger().logDebug("(" + this + ") " + "jrpp invokeRunnable RuntimeException: ", re);
                    ((ProxyEndpoint)r).destroy(true);
                    throw re;
                }
            }

            if(metrics != null)
            {
                updateRequestMetrics();
            }
        }
    }


    public ServletEngine getServletEngine()
    {
        return engine;
    }


    public String getServiceName()
    {
        return RB.getString(this, "ProxyService.ServletInfo");
    }


    public String getMetricsPrefix()
    {
        return "jrpp";
    }


    public void setLoadBalancingAlgorithm(String algorithm)
    {
        loadBalancingAlgorithm = algorithm;
    }


    public String getLoadBalancingAlgorithm()
    {
        return loadBalancingAlgorithm;
    }


    public void setServerWeight(int weight)
    {
        serverWeight = weight;
    }


    public int getServerWeight()
    {
        return serverWeight;
    }


    public void setMapCheck(int time)
    {
        mapCheck = time;
    }


    public int getMapCheck()
    {
        return mapCheck;
    }

    public void setCacheRealPath(boolean cache)
    {
        cacheRealPath = cache;
    }


    public boolean getCacheRealPath()
    {
        return cacheRealPath;
    }

    public void setStickySessions(String sticky)
    {
        // Matches the exact lowercase text, so "TRUE" or "yes" turns sticky sessions off, and a
        // null argument throws NullPointerException.
        if (sticky.equals("true"))
        {
            stickySessions = 1;
        }

        else
        {
            stickySessions = 0;
        }
    }


    public String getStickySessions()
    {
        if (stickySessions != 0)
        {
            return "true";
        }

        else
        {
            return "false";
        }
    }


    public void setKeyStore(String keyStore)
    {
       // Sets JVM-wide JSSE system properties, so they affect every SSL socket in the process and
       // not only this service.
       if ((keyStore != null) && !keyStore.equals("")){
           System.setProperty("javax.net.ssl.keyStore", keyStore);
           bSSL = true;
       }
    }


    public void setKeyStorePassword(String keyStorePassword)
    {
       if ((keyStorePassword != null) && !keyStorePassword.equals("")){
           System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
           bSSL = true;
       }
    }


    public void setTrustStore(String trustStore)
    {
       if ((trustStore != null) && !trustStore.equals("")){
            bSSL = true;
            System.setProperty("javax.net.ssl.trustStore", trustStore);
       }
    }

    public boolean getSSL()
    {
       return bSSL;
    }

    public JRunProxyClusterHelper getClusterHelper() {
       return clusterHelper;
    }


    public void setClusterSequence(int seq) {
       // keep only the highest sequence seen
       synchronized (seqLock) {
          // Keeps the highest value only: with clusterSeq at 7, a call with 5 is ignored and a
          // call with 9 stores 9.
          if (seq > clusterSeq) {
            if (Trace.clusterjrpp) {
              StringBuffer sb = new StringBuffer();
              sb.append("JRunProxyService updating clusterSeq to: ");
              sb.append(seq).append(" on ").append(getServerName());
              sb.append(":").append(getPort());
              Trace.trace(sb.toString());
            }
            clusterSeq = seq;
         }
       }
    }

    public int getClusterSequence() {
        return clusterSeq;
    }

    /**
     * Returns <i>true</i> if the server is started and its startup deployment is complete.
     */
    boolean isServerReady()
    {
      try
      {
        // Readiness is re-evaluated only while the server status type is 1; any other type resets
        // the cached flag to false.
        if ( JRunServiceDeployer.getServerStatus().getType() == 1 )
        {
          if ( !bServerReady )
          {
            ObjectName objectName = new ObjectName(":service=DeployerService");
            // A null result fails on unboxing and is handled by the catch below, which logs the
            // error and returns the previous cached value.
            bServerReady = (Boolean)invokeMethod(objectName, "isStartupDeployComplete", new Object[0], new String[0]);
          }
        }
        else
        {
          bServerReady = false;
        }
      }
      catch(Exception ex)
      {
        getLogger().logError(ex.getMessage(), ex);
      }

      return bServerReady;
    }

}
