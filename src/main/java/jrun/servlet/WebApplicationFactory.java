/*
 * Deploys one web application, either a directory or an archive that is first expanded into the
 * temporary directory. It builds a WebAppMetaData from the server's default-web.xml, then the
 * application's web.xml or an alternate descriptor, then an optional jrun-web.xml. From the module
 * URI it derives the service name and context root, with an optional EAR prefix on the name. It
 * then creates a WebApplicationService and registers it, through the JMX addService call, with the
 * ServletEngineService instance. It returns that service as a one-element collection.
 */
package jrun.servlet;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import jrun.deployment.DeploymentException;
import jrun.j2ee.J2EEModuleFactory;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.metadata.jrunweb.JRunWebAppMetaData;
import solberel.kernel.JRun;
import solberel.util.FileUtils;
import solberel.util.RB;
import solberel.util.URLUtil;

/**
 * Builds a WebApplicationService from a web application directory (or archive):
 * web.xml over SERVER-INF/default-web.xml, jrun-web.xml, its name, root, context
 * path and temp directory; registers it as a child of ServletEngineService.
 */
public class WebApplicationFactory extends J2EEModuleFactory {
    public static final String WEB_XML = "WEB-INF/web.xml";
    public static final String JRUN_WEB_XML = "WEB-INF/jrun-web.xml";

    public WebApplicationFactory() {
        addMandatoryFingerPrint(WEB_XML);
    }

    public String getObjectName() { return "WebApplicationFactory"; }

    /** A WAR or web application directory called name. */
    public Collection create(URL url, String deploymentOrigin, String name) throws DeploymentException {
        // Passing nulls means web.xml comes from the module itself, the context root comes from
        // jrun-web.xml or the name, and the name has no EAR prefix.
        return create(url, deploymentOrigin, name, null, null, null);
    }

    /**
     * A web module: webURI names it; altDD, contextRoot and earName are given
     * for a module of an EAR (the context root then wins over jrun-web.xml's).
     */
    public Collection create(URL url, String deploymentOrigin, String webURI, URL altDD, String contextRoot, String earName)
            throws DeploymentException {
        try {
            File root = URLUtil.toFile(url);
            // A URL that is not a directory, such as an archive, is expanded into a local copy,
            // and url is pointed at that copy so the resource lookups below read the expanded
            // files.
            if (!root.isDirectory()) {
                root = URLUtil.makeExpandedLocalCopy(url, getTemporaryDirectory());
                url = root.toURI().toURL();
            }
            root = root.getCanonicalFile();
            WebAppMetaData md = new WebAppMetaData();
            // Defaults are imported first with isDefault true, so that the application's own
            // web.xml, read next, overrides them.
            File defaults = new File(JRun.getServerRootDirectory(), "SERVER-INF/default-web.xml");
            if (defaults.isFile())
                md.importXML(defaults.toURI().toURL(), true);
            URL webXml = getResource(url, WEB_XML);
            if (altDD != null) {
                webXml = altDD;
                cacheResource(url, altDD);
            }
            // This DeploymentException is rethrown unchanged by the first catch clause instead of
            // being wrapped a second time.
            if (webXml == null)
                throw new DeploymentException(WEB_XML + " not found in " + deploymentOrigin);
            md.importXML(webXml, false);
            JRunWebAppMetaData jmd = (JRunWebAppMetaData) md.getJRunMetaData();
            // jmd is never null because WebAppMetaData creates its jrun-web.xml model up front, so
            // a missing jrun-web.xml only leaves its values unset.
            URL jrunWebXml = getResource(url, JRUN_WEB_XML);
            if (jrunWebXml != null)
                jmd.importXML(jrunWebXml);

            String name = FileUtils.extractPrefix(webURI);
            if (contextRoot == null)
                contextRoot = jmd.getContextRoot() != null ? jmd.getContextRoot() : "/" + name;
            // The prefix is added after the context root has been chosen: earName "store" and name
            // "shop" give "store_shop" for the service, object name and temp dir, while the
            // context root stays "/shop".
            if (earName != null)
                name = earName + "_" + name;
            getLogger().logInfo(RB.getString(this, "WebApplicationFactory.Deploying", name, contextRoot, deploymentOrigin));
            WebApplicationService webapp = new WebApplicationService(md);
            webapp.setName(name);
            webapp.setDomainName("ServletEngineService");
            webapp.setWebAppName(name);
            webapp.setWebAppRoot(root.getPath());
            webapp.setContextPath(contextRoot);
            webapp.setTempDir(new File(getTemporaryDirectory(), "webapps" + File.separator + name).getPath());
            ObjectInstance engine = findObjectInstance("ServletEngineService", true);
            // The signature strings must match addService's parameter types for the MBean server
            // to find the method.
            invokeMethod(engine.getObjectName(), "addService",
                new Object[] { webapp, new ObjectName("ServletEngineService:service=" + name) },
                new String[] { "solberel.kernel.ServiceMBean", "javax.management.ObjectName" });
            Collection modules = new ArrayList();
            modules.add(webapp);
            return modules;
        } catch (DeploymentException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped with the deployment origin prefixed to its message, and
            // is kept as the cause.
            throw new DeploymentException(deploymentOrigin + ": " + e, e);
        }
    }
}
