/*
 * Connects the proxy service to the cluster so that every member ends up with the same peer-change
 * sequence number. start looks up the cluster manager by name and registers this object as a peer
 * listener only when clustering is enabled. Each peer added or removed event raises a local
 * counter and passes it to the owning JRunProxyService, then pushes the value to every other peer
 * through its remote setSequence. Incoming values are kept only when higher, and both the counter
 * and the service apply a highest-value-wins rule, so members converge on the largest sequence
 * seen.
 */
package jrun.servlet.jrpp;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.NameNotFoundException;

import jrun.naming.NamingService;

import solberel.cluster.ClusterManager;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.PeerListener;
import solberel.util.Trace;

/**
 * This class participates in clustering
 * transporting information about the cluster and logic as needed
 * to the proxy.
 */
public class JRunProxyClusterHelper extends ClusterableServiceAdapter
   implements JRunProxyClusterHelperRemote, PeerListener
{

   public final static String OBJECT_NAME = "JRunProxyClusterHelper";

   /** service this helper was construct with */
   private JRunProxyService jrpp;
   /** reference to the service that manages the clustering */
   private ClusterManager cm    = null;
   // incrementing seq for servicechanged events
   private int serviceChangeSeq = 0;
   /**
    * Guards serviceChangeSeq; every read and write of the counter happens inside a block on this
    * lock, so increments from concurrent peer events are not lost.
    */
   private Object seqLock       = new Object();

   /**
    * Create a cluster helper 
    */
   public JRunProxyClusterHelper(JRunProxyService jrpp) {
      this.jrpp = jrpp;
   }


   public void init() throws Exception {
      super.init();
   }

   public void start() throws Exception {
      super.start();
      boolean clusterEnabled = false;
      try {
         String localName =  "JRunServer-Domain/ClusterManager";
         // If the name is not bound, cm is left null and clustering stays off; any other exception
         // from the lookup or from isEnabled propagates out of start.
         cm = (ClusterManager) NamingService.lookupInServerContext(localName);
         clusterEnabled = cm.isEnabled();
      } catch (NameNotFoundException nnfe) {
         cm = null;
      }
      // The listener is registered only when the manager reports clustering enabled, so
      // peerAddedEvent and peerRemovedEvent are never called on a non-clustered server.
      if (clusterEnabled) {
         // add handlers as peer change listener
         addPeerListener(this);
      }
   }


   public void stop() throws Exception {
      super.stop();
   }


   public void destroy() throws Exception {
      super.destroy();
   }

   public boolean isClusteringEnabled() {
      // Asks the manager on every call instead of caching, so the answer follows later changes to
      // the manager's state.
      if (cm != null) return cm.isEnabled();
      return false;
   }


   /**
    * Get the host the JRPP service is bound to.
    */
   public String getJrppHost() throws RemoteException {
      // Used only when the helper has no service; otherwise the service's bind address is returned
      // as is.
      String sHost = "127.0.0.1";
      if (jrpp != null) {
         sHost = jrpp.getBindAddress();
      }
      return sHost;
   }

   /**
    * Get the port the JRPP service is listening on.
    */
   public String getJrppPort() throws RemoteException {

      // Fallback used without a service; the real port is converted to its decimal string form.
      String sPort = "51000";
      if (jrpp != null) {
         sPort = new Integer(jrpp.getPort()).toString();
      }
      return sPort;
   }

   public void setSequence(int iSeq) throws RemoteException {

      // set peer reference to higher number
      if (Trace.clusterjrpp ) {
         StringBuffer sb = new StringBuffer();
         sb.append("  >>> PCH ").append(jrpp.getServerName()).append(":").append(jrpp.getPort());
         sb.append(" Sequence set to : ").append(iSeq);
         Trace.trace(sb.toString());
      }

      // Only raises the counter: with serviceChangeSeq at 5, a call with 3 leaves it at 5, and a
      // call with 8 sets it to 8.
      synchronized (seqLock) {
          if (iSeq > serviceChangeSeq) {
              // keep the highest sequence seen from any peer
              serviceChangeSeq = iSeq;
          }
      }
      // Passes the raw value on; the service applies its own highest-only check, so a lower value
      // here changes nothing there.
      jrpp.setClusterSequence(iSeq);
   }

   public int getSequence() throws RemoteException {
      // Reports the service's sequence rather than serviceChangeSeq, and the two can differ.
      return jrpp.getClusterSequence();
   }


   public void peerAddedEvent(ClusterableService peer) {

      if (Trace.clusterjrpp) {

         StringBuffer sb = new StringBuffer();

         try {
            sb.append("  +++++++++++ PCH Peer Added ").append(peer.getRemoteHostIP()).append(":");
            sb.append(peer.getRemoteHostName()).append(":");
            sb.append(peer.getRemoteServerName());
         }
         catch (RemoteException re) {
            // Clears whatever text was appended before the remote call failed, so the trace line
            // is not half-filled.
            sb.setLength(0);
            sb.append("  +++++++++++ PCH Peer Added <IP unknown>:<host unknown>:<server name unknown>");
         }
         Trace.trace(sb.toString());
      }
      // increment the changeSeq
      synchronized (seqLock) {
         // Increment and hand-off share the lock so the service never sees counts out of order;
         // for example, a counter of 4 becomes 5 and the service is raised to 5 if it was lower.
         serviceChangeSeq++;
         jrpp.setClusterSequence(serviceChangeSeq);
      }
      // Called after the lock is released, because notifyPeers makes remote calls and takes the
      // lock again itself.
      notifyPeers();
   }

   public void peerRemovedEvent(ClusterableService peer) {

      if (Trace.clusterjrpp) {

         StringBuffer sb = new StringBuffer();

         try {
            sb.append("  ----------- PCH Peer Removed ").append(peer.getRemoteHostIP()).append(":");
            sb.append(peer.getRemoteHostName()).append(":");
            sb.append(peer.getRemoteServerName());
         }
         catch (RemoteException re) {
            sb.setLength(0);
            sb.append("  ----------- PCH Peer Removed <IP unknown>:<host unknown>:<server unknown>");
         }
         Trace.trace(sb.toString());
      }
      // increment the changeSeq
      synchronized (seqLock) {
         // Same increment-and-push as for an added peer; a removal raises the sequence as well, so
         // peers still see a change.
         serviceChangeSeq++;
         jrpp.setClusterSequence(serviceChangeSeq);
      }
      notifyPeers();
   }


   /*
    *  notify ClusterMembers that the list of peers has changed
    *
    */
   private void notifyPeers() {

      ArrayList clusterMembers = new ArrayList();
      boolean self = false;
      int seq;
      synchronized (seqLock) {
         // Snapshot of the counter; every peer in this round is sent the same value even if events
         // arrive meanwhile.
         seq = serviceChangeSeq;
      }

      // If getPeers throws, clusterMembers remains the empty list created above and no peer is
      // notified.
      synchronized(this) {
         try {
            // get local copy of peers list
            // so the remote calls below run
            // without holding the lock
            clusterMembers = (ArrayList) getPeers().clone();
         } catch (RemoteException re) {
            if (getLogger().isWarningEnabled()) {
               getLogger().logWarning(re.getLocalizedMessage());
            }
         }
      }

      // iterate through all remote peers to push
      // updated sequence
      if (!clusterMembers.isEmpty()) {
         Iterator it = clusterMembers.iterator();
         while (it.hasNext()) {
             try {
                ClusterableService cs = (ClusterableService) it.next();
                JRunProxyClusterHelperRemote chRem =
                      (JRunProxyClusterHelperRemote) cs.toStub();

                // The peer list can include this node, so stubs are compared to avoid calling
                // setSequence on itself.
                self = (chRem.equals(this.toStub()));

                if (!self) {
                   if (Trace.clusterjrpp) {
                      String sIP = cs.getRemoteHostIP() + ":" +
                                   cs.getRemoteHostName() + ":" +
                                   cs.getRemoteServerName();

                      Trace.trace("  Notifying " + sIP + " of service changed sequence: " + seq);
                   }
                   chRem.setSequence(seq);
                }
             }
             catch (RemoteException re) {
                // A failure for one peer is traced and logged, and the loop continues with the
                // remaining peers.
                if (Trace.clusterjrpp) {
                   Trace.trace("  Could not notify peer of service changed sequence: " + seq);
                }
                if (getLogger().isWarningEnabled()) {
                   getLogger().logWarning(re.getLocalizedMessage());
                }
             }
          }
       }

   }

   /**
    * Queries each other peer for its sequence and feeds every answer to the service, whose
    * highest-only rule leaves it with the largest value found; serviceChangeSeq is not changed.
    */
   private void pullSequence() {

      ArrayList clusterMembers = new ArrayList();
      boolean self = false;
      if (Trace.clusterjrpp) {
         Trace.trace(" **** pullSequence start");
      }
      // One try covers the whole loop, so the first peer whose call fails stops the pull for all
      // peers after it.
      try {

         synchronized(this) {
            // get local copy of peers list
            // so the remote calls below run
            // without holding the lock
            clusterMembers = (ArrayList) getPeers().clone();
         }

         if (Trace.clusterjrpp) {
            Trace.trace(System.currentTimeMillis() + "  $$$$ Number of clustermembers: " + clusterMembers.size());
         }

         // iterate through all remote peers to pull
         // their sequence
         if (!clusterMembers.isEmpty()) {
            Iterator it = clusterMembers.iterator();
            while (it.hasNext()) {

               ClusterableService cs = (ClusterableService) it.next();
               JRunProxyClusterHelperRemote chRem =
                     (JRunProxyClusterHelperRemote) cs.toStub();

               self = (chRem.equals(this.toStub()));

               if (!self) {
                  int iSeq = chRem.getSequence();
                  if (Trace.clusterjrpp) {
                     String sIP = chRem.getRemoteHostIP() + ":" +
                                  chRem.getRemoteHostName() + ":" +
                                  chRem.getRemoteServerName();

                     Trace.trace(System.currentTimeMillis() + "  Pulled Sequence: " + iSeq +
                                 " from: " + sIP);
                  }
                  jrpp.setClusterSequence(iSeq);
               }
             }
          }
      }
      catch (Exception e) {
         getLogger().logError(e);
      }

      if (Trace.clusterjrpp) {
         Trace.trace("  PPPPPP pullSequence end ");
      }
   }


}
