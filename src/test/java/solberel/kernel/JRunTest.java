package solberel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import org.junit.Test;

public class JRunTest {
    public static class FailingService extends ServiceAdapter {
        public void init() throws Exception {
            throw new IllegalStateException("init fails on purpose");
        }
    }

    @Test
    public void startsRegistersAndStops() throws Exception {
        File root = Files.createTempDirectory("jrun-kernel").toFile();
        new File(root, "SERVER-INF").mkdirs();
        Files.write(new File(root, "SERVER-INF/jrun.xml").toPath(), ("<jrun-server>\n"
            + "<service class=\"jrun.naming.NamingService\" name=\"NamingService\"/>\n"
            + "<service class=\"" + FailingService.class.getName() + "\" name=\"FailingService\"/>\n"
            + "<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\">\n"
            + "  <attribute name=\"temporaryDirectory\">{jrun.server.rootdir}/SERVER-INF/temp</attribute>\n"
            + "  <attribute name=\"deployDirectory\">${jrun.server.rootdir}/deploy</attribute>\n"
            + "  <attribute name=\"hotDeploy\">false</attribute>\n"
            + "</service>\n</jrun-server>\n").getBytes("UTF-8"));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName deployer = new ObjectName(":service=DeployerService");

        JRun.main(new String[] {root.getPath()});
        assertEquals(1, JRunServiceDeployer.getServerStatus().getType());
        assertTrue(server.isRegistered(new ObjectName(":service=NamingService")));
        assertTrue(server.isRegistered(new ObjectName(":service=WebApplicationFactory")));
        // the failing service did not stop the others; DeployerService heard the started event
        assertEquals(Boolean.TRUE, server.invoke(deployer, "isStartupDeployComplete", null, null));
        assertEquals(new File(root.getCanonicalFile(), "SERVER-INF/temp").getCanonicalPath(),
            server.getAttribute(deployer, "TemporaryDirectory"));
        assertTrue(new File(root, "deploy").isDirectory());

        JRun.stop();
        assertFalse(server.isRegistered(deployer));
        assertFalse(server.isRegistered(new ObjectName(":service=WebApplicationFactory")));
        assertTrue(server.queryNames(new ObjectName("*:service=*,*"), null).isEmpty());
        assertEquals(0, JRunServiceDeployer.getServerStatus().getType());
    }
}
