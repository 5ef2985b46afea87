// Stand-in for the licence key service: no licence key exists and none is made, so the server is unlicensed and runs in single-IP mode.
package solberel.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

/** Unlicensed: only this machine's own addresses are served. */
public class LicenseService {
    /** True: without a licence key the server serves this machine only. */
    public static boolean isSingleIP() {
        return true;
    }

    /** Whether a client address may be served: loopback and this machine's own addresses only. */
    public static boolean checkRestrictedIPs(InetAddress addr) {
        try {
            return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /** The addresses that are served, for the refusal message. */
    public static String getAllowedIPs() {
        TreeSet ips = new TreeSet();
        try {
            for (Enumeration n = NetworkInterface.getNetworkInterfaces(); n != null && n.hasMoreElements();) {
                for (Iterator a = Collections.list(((NetworkInterface) n.nextElement()).getInetAddresses()).iterator(); a.hasNext();) {
                    ips.add(((InetAddress) a.next()).getHostAddress());
                }
            }
        } catch (SocketException e) {
            ips.add("127.0.0.1");
        }
        return ips.toString();
    }
}
