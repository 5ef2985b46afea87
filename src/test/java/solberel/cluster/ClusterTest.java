package solberel.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.management.ObjectName;
import jrun.TestServer;
import org.junit.Test;

// Two servers on this machine name each other as peers: the JRPP cluster helpers find each other over
// loopback RMI, clustered-servers lists both, and a server that goes away leaves the list.
public class ClusterTest {
    @Test
    public void peersFindEachOtherAndLeave() throws Exception {
        TestServer a = new TestServer(), b = new TestServer();
        int portA = TestServer.freePort(), portB = TestServer.freePort();
        a.cluster(portA, portB);
        Process other = b.cluster(portB, portA).fork("two");
        try {
            a.start();
            Set both = new HashSet(Arrays.asList("localhost_default=127.0.0.1:" + a.jrppPort, "localhost_two=127.0.0.1:" + b.jrppPort));
            assertEquals(b.read("out.log"), both, await(a, 2));
            int sequence = ((Integer) ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName(":service=JRunProxyService"), "ClusterSequence")).intValue();
            assertTrue("sequence " + sequence, sequence >= 1);

            other.destroy();
            other.waitFor();
            assertEquals(new HashSet(Arrays.asList("localhost_default=127.0.0.1:" + a.jrppPort)), await(a, 1));
        } finally {
            other.destroy();
            a.stop();
        }
    }

    // The clustered-servers lines once there are n of them (or after 20 s).
    private static Set await(TestServer s, int n) throws Exception {
        Set lines = null;
        for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(200)) {
            lines = new HashSet(Arrays.asList(s.property("clustered-servers").split("\n")));
            if (lines.size() == n) break;
        }
        return lines;
    }
}
