package solberel.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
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
        cluster(a, portA, portB);
        cluster(b, portB, portA);
        File log = new File(b.root, "out.log");
        Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "solberel.kernel.JRun", b.root.getPath(), "two")
            .redirectErrorStream(true).redirectOutput(log).start();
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

    private static void cluster(TestServer s, int port, int peerPort) throws Exception {
        String xml = s.read("SERVER-INF/jrun.xml");
        s.write("SERVER-INF/jrun.xml", xml.replace("</jrun-server>", "<service class=\"solberel.cluster.ClusterService\" name=\"ClusterService\">"
            + "<attribute name=\"port\">" + port + "</attribute><attribute name=\"peers\">127.0.0.1:" + peerPort + "</attribute></service>\n</jrun-server>"));
    }

    // The clustered-servers lines once there are n of them (or after 20 s).
    private static Set await(TestServer s, int n) throws Exception {
        Set lines = null;
        for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(200)) {
            lines = new HashSet(Arrays.asList(property(s, "clustered-servers").split("\n")));
            if (lines.size() == n) break;
        }
        return lines;
    }

    private static String property(TestServer s, String name) throws Exception {
        try (Socket socket = s.jrpp()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(13);
            out.writeInt(name.length());
            out.writeBytes(name);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readInt() != 14) throw new IllegalStateException("no property answer");
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new String(text, "ISO-8859-1");
        }
    }
}
