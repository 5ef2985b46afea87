package solberel.license;

import java.net.InetAddress;

public class LicenseService {
    public static boolean checkRestrictedIPs(InetAddress addr) { throw new UnsupportedOperationException("skeleton"); }
    public static String getAllowedIPs() { throw new UnsupportedOperationException("skeleton"); }
    public LicenseService() {}
}
