package jrun.ea;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.ObjectInstance;

import jrun.deployment.DeploymentException;
import jrun.deployment.DeploymentFileNotFoundException;
import jrun.ea.metadata.ApplicationMetaData;
import jrun.ea.metadata.JRunApplicationMetaData;
import jrun.ea.metadata.ModuleMetaData;
import jrun.ea.metadata.WebMetaData;
import jrun.j2ee.J2EEModule;
import jrun.j2ee.J2EEModuleFactory;

import solberel.util.CompositeClassLoader;
import solberel.util.FileUtils;
import solberel.util.JarUtils;
import solberel.util.NullClassLoader;
import solberel.util.RB;
import solberel.util.URLUtil;

/** Creates an Enterprise Application (EAR) based on a
  * META-INF/application.xml deployment descriptor. The various modules
  * within an EAR (EJBs, Web Applications, etc.) are constructed
  * using other *Factory classes.
  */
public class EnterpriseApplicationFactory extends J2EEModuleFactory implements EnterpriseApplicationFactoryMBean {
    /*----------------------------------------------------------------------------*/
    /*                               Constants                                    */
    /*----------------------------------------------------------------------------*/

    protected static final String   JRUN_XML                        = ".jrun.xml";

    /** Path to Enterprise Application deployment descriptor
      */
    public static final String      APPLICATION_XML                 = "META-INF/application.xml";

    /** Path to JRun-specific deployment descriptor
      */
    public static final String      JRUN_APPLICATION_XML            = "META-INF/jrun-application.xml";

    /*----------------------------------------------------------------------------*/
    /*                          Instance Members                                  */
    /*----------------------------------------------------------------------------*/

    private String applicationContainerFactoryName;
    private String ejbContainerFactoryName;
    private String j2eeConnectorFactoryName;
    private String serviceFactoryName;
    private String webApplicationFactoryName;
    private boolean iiop = false;

    /*----------------------------------------------------------------------------*/
    /*                            Constructors                                    */
    /*----------------------------------------------------------------------------*/

    /** Creates an EnterpriseApplicationFactory
      */
    public EnterpriseApplicationFactory() {
        // application.xml is registered as a mandatory fingerprint for this factory.
        addMandatoryFingerPrint(APPLICATION_XML);
        applicationContainerFactoryName = "ApplicationContainerFactory";
        ejbContainerFactoryName = "EJBContainerFactory";
        j2eeConnectorFactoryName = "J2EEConnectorFactory";
        serviceFactoryName = "ServiceFactory";
        webApplicationFactoryName = "WebApplicationFactory";
    }

    /*----------------------------------------------------------------------------*/
    /*                               Methods                                      */
    /*----------------------------------------------------------------------------*/

    private void addResources(URL url, URL nestedURL, String factoryName) {
        try {
            ObjectInstance instance = findObjectInstance(factoryName, true);
            Object params[] = new Object[] { nestedURL };
            String sig[] = new String[] { "java.net.URL" };
            // Pulls the resources the nested factory collected for the module URL and caches them
            // under the EAR URL.
            Collection resources = (Collection)invokeMethod(instance.getObjectName(), "getResources", params, sig);
            if (resources != null) {
                // now add to previous URL
                Collection nestedResources = getResources(url);
                // With nothing cached yet for the EAR URL, each resource is cached one by one.
                // Otherwise they are appended to the collection getResources returned.
                if (nestedResources == null) {
                    for(Iterator iter = resources.iterator(); iter.hasNext(); ) {
                        URL resource = (URL)iter.next();
                        cacheResource(url, resource);
                    }
                } else {
                    nestedResources.addAll(resources);
                }
                
                // clear the factory's resources for the nested URL
                invokeMethod(instance.getObjectName(), "clearResources", params, sig);
            }
        } catch (Exception e) {
            // A failure here is logged, not rethrown, so deployment of the module carries on
            // without the merged resources.
            getLogger().logError(e);
        }
    }
    
    /** Sets the IIOP flag.
      * @param iiop indicates whether IIOP is enabled
      */
    public void setIIOP(boolean iiop) {
        this.iiop = iiop;
    }

    /** Indicates whether IIOP is enabled
      * @return true if IIOP is enabled
      */
    public boolean isIIOP() {
        return iiop;
    }

    /** Creates an Enterprise Application from an EAR or exploded EAR
      * directory. The Enterprise Application has a name defined in the
      * <display-name> of application.xml.
      * @param url ear url
      * @param deploymentOrigin description of the ear's physical location (jar, directory, etc...) (should always be an ear)
      * @param earName name of the ear to create
      * @return collection of EnterpriseApplications
      */
    public Collection create(URL url, String deploymentOrigin, String earName)
            throws DeploymentException {
        // The returned collection always holds exactly one application.
        ArrayList c = new ArrayList();

        // before we do anything, load from application.xml
        ApplicationMetaData appMD = loadApplicationMetaData(url, deploymentOrigin, earName);

        // Log deployment, now that we know the application name
        getLogger().logInfo(
            RB.getString(this, "EnterpriseApplicationFactory.Deploying", appMD.getDisplayName(), deploymentOrigin)
        );

        // construct the application
        EnterpriseApplication ea = create(earName, url, deploymentOrigin, appMD);

        c.add(ea);

        return c;
    }

    private EnterpriseApplication create(String earName, URL url, String deploymentOrigin, ApplicationMetaData appMD)
            throws DeploymentException {
        /*------------------------------
        // construct the application
        ------------------------------*/
        EnterpriseApplication ea = new EnterpriseApplication();
        ea.setName(appMD.getDisplayName(), deploymentOrigin);
        ea.setDeploymentOrigin(deploymentOrigin);
        ea.setApplicationMetaData(appMD);

        /*------------------------------
        // add the EAR's classpath to the context class loader
        ------------------------------*/

        CompositeClassLoader serverClassLoader = (CompositeClassLoader) Thread.currentThread().getContextClassLoader();
        URL[] urls = JarUtils.getClasspathURLs(url, getLogger());
        serverClassLoader.addRegularURLs(urls);

        // The domain name is the EAR name, not the display name.
        ea.setDomainName(earName);

        // Registration happens before the try. Any failure from here on destroys the registered
        // application, but a failure in register itself does not.
        register(ea, earName, ea.getName());
        
        /*------------------------------
        // create the modules
        ------------------------------*/

        try {
            // Each module factory runs with the server loader as the context loader. The finally
            // block puts the same loader back, so the thread leaves with the loader it had on
            // entry.
            Thread.currentThread().setContextClassLoader(serverClassLoader);
    
            Iterator mds = appMD.getModules();
            while (mds.hasNext()) {
                ModuleMetaData moduleMD = (ModuleMetaData)mds.next();
    
                // Modules are built in application.xml order. The first non-null kind wins:
                // connector, then EJB, then java, then web. A module with none of these is skipped
                // silently.
                if (moduleMD.getConnector() != null) {
                    Collection factoryModules = createConnectorModules(url, deploymentOrigin, moduleMD);
                    ea.addModules(factoryModules);
                } else if (moduleMD.getEJB() != null) {
                    Collection factoryModules = createEJBModules(url, deploymentOrigin, ea, moduleMD, ejbContainerFactoryName);
                    ea.addModules(factoryModules);
                } else if (moduleMD.getJava() != null) {
                    Collection factoryModules = createJavaModule(url, deploymentOrigin, ea, moduleMD);
                    ea.addModules(factoryModules);
                } else if (moduleMD.getWebMetaData() != null) {
                    Collection factoryModules = createWebModule(url, deploymentOrigin, earName, moduleMD);
                    ea.addModules(factoryModules);
                }
            }
    
            // set the EJB peers in each module based on all the EJB's in the
            // enterprice application
            setEJBPeers(ea);
    
            /*------------------------------
            // create the services
            ------------------------------*/
            JRunApplicationMetaData appJmd = appMD.getJRunApplicationMetaData();
            if (appJmd != null) {
                mds = appJmd.getServices();
                while (mds.hasNext()) {
                    String service = (String)mds.next();
                    Collection factoryModules = createServiceModule(url, deploymentOrigin, ea, service);
                    ea.addModules(factoryModules);
                }
            }
    
            /*------------------------------
            // done
            ------------------------------*/
            return ea;
        } catch (Exception e) {
            // The partly built application is torn down. A failure during teardown is only logged,
            // so the original cause is the one rethrown.
            try {
                ea.destroy();
            } catch (Exception e2) {
                getLogger().logError(e2.getMessage(), e2);
            }

            // A non-deployment exception is wrapped, keeping its message.
            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(e.getMessage(), e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(serverClassLoader);
        }
    }

    /** Creates a connector module
      * @param url EAR URL
      * @param deploymentOrigin deployment origin
      * @param moduleMD module meta data
      * @return collection of connector modules
      */
    protected Collection createConnectorModules(URL url, String deploymentOrigin, ModuleMetaData moduleMD)
            throws DeploymentException {
        Collection factoryModules = null;
        String connectorURI = moduleMD.getConnector();
        try {
            URL altDDURL = null;
            String earURL = url.toString();
            URL connectorURL;
            // Get a local copy of the connector
            if (earURL.endsWith(".ear") || earURL.endsWith(".zip")) {
                // unzip the connector if necessary
                connectorURL = URLUtil.getNestedFile(url, connectorURI, getTemporaryDirectory());
                if (moduleMD.getAltDD() != null) {
                    altDDURL = URLUtil.getNestedFile(url, moduleMD.getAltDD(), getTemporaryDirectory());
                }
            } else {
                // get the URL to the file, making a local copy if it is an archive
                String uri = URLUtil.uriSlash(connectorURI);
                connectorURL = makeCopyIfNecessary(new URL(url, uri));
                if (moduleMD.getAltDD() != null) {
                    uri = moduleMD.getAltDD();
                    uri = URLUtil.uriSlash(uri);
                    altDDURL = new URL(url, uri);
                }
            }

            ObjectInstance instance = findObjectInstance(j2eeConnectorFactoryName, true);

            // The signature strings must match the factory's create operation exactly, or the
            // MBean call fails. altDDURL may be null.
            Object params[] = new Object[] { connectorURL, deploymentOrigin, connectorURI, altDDURL };
            String sig[] = new String[] { "java.net.URL", "java.lang.String", "java.lang.String", "java.net.URL" };
            factoryModules = (Collection)invokeMethod(instance.getObjectName(), "create", params, sig);
            addResources(url, connectorURL, j2eeConnectorFactoryName);
            return factoryModules;
        } catch (MBeanException mbe) {
            // A DeploymentException thrown inside the factory reaches the caller unchanged. Any
            // other target exception is wrapped together with the whole MBeanException.
            Exception e = mbe.getTargetException();

            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(mbe);
            }
        } catch (DeploymentException de) {
            // This is rethrown as is, so the generic catch below cannot wrap it a second time.
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    /** Creates EJB module
      * @param url EAR url
      * @param ea enterprise application
      * @param moduleMD module meta data
      * @param ejbContainerFactoryName ejb container factory
      * @return collection of ejb modules
      */
    protected Collection createEJBModules(URL url, String deploymentOrigin, EnterpriseApplication ea, ModuleMetaData moduleMD, String ejbContainerFactoryName)
            throws DeploymentException {
        Collection factoryModules = null;
        try {
            URL altDDURL = null;
            String earURL = url.toString();
            URL ejbJarURL;

            // Get a local copy of the EJB
            if (earURL.endsWith(".ear") || earURL.endsWith(".zip")) {
                // unzip the EJB if necessary
                ejbJarURL = URLUtil.getNestedFile(url, moduleMD.getEJB(), getTemporaryDirectory());
                if (moduleMD.getAltDD() != null) {
                    altDDURL = URLUtil.getNestedFile(url, moduleMD.getAltDD(), getTemporaryDirectory());
                }
            } else {
                // get the URL to the file, making a local copy if it is an archive
                String uri = URLUtil.uriSlash(moduleMD.getEJB());
                ejbJarURL = makeCopyIfNecessary(new URL(url, uri));
                if (moduleMD.getAltDD() != null) {
                    uri = URLUtil.uriSlash(moduleMD.getAltDD());
                    altDDURL = new URL(url, uri);
                }
            }

            ObjectInstance instance = findObjectInstance(ejbContainerFactoryName, true);

            // ea is passed under the solberel.kernel.ServicePartition type named in the signature.
            Object params[] = new Object[] { ejbJarURL, deploymentOrigin, moduleMD.getEJB(), ea, altDDURL };
            String sig[] = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "solberel.kernel.ServicePartition",
                "java.net.URL"
            };
            // The IIOP attribute is pushed to the EJB factory before create, so the containers
            // built from this module see it. It is pushed only when the flag is true.
            if (isIIOP()) {
                server.setAttribute(instance.getObjectName(), new Attribute("IIOP", Boolean.TRUE));
            }
            factoryModules = (Collection)invokeMethod(instance.getObjectName(), "create", params, sig);
            addResources(url, ejbJarURL, ejbContainerFactoryName);
            return factoryModules;
        } catch (MBeanException mbe) {
            Exception e = mbe.getTargetException();

            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(mbe);
            }
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(e.getMessage(), e);
        }
    }

    /** Creates J2SE application client module
      * @param url ear url
      * @param ea enterprise application
      * @param moduleMD module meta data
      * @return collection of application container modules
      */
    protected Collection createJavaModule(URL url, String deploymentOrigin, EnterpriseApplication ea, ModuleMetaData moduleMD)
            throws DeploymentException {
        Collection factoryModules = null;
        try {
            URL altDDURL = null;
            String earURL = url.toString();
            URL appClientURL;
            // Get a local copy of the client
            if (earURL.endsWith(".ear") || earURL.endsWith(".zip")) {
                // unzip the client if necessary
                appClientURL = URLUtil.getNestedFile(url, moduleMD.getJava(), getTemporaryDirectory());
                if (moduleMD.getAltDD() != null) {
                    altDDURL = URLUtil.getNestedFile(url, moduleMD.getAltDD(), getTemporaryDirectory());
                }
            } else {
                // get the URL to the file, making a local copy if it is an archive
                String uri = URLUtil.uriSlash(moduleMD.getJava());
                appClientURL = makeCopyIfNecessary(new URL(url, uri));
                if (moduleMD.getAltDD() != null) {
                    uri = URLUtil.uriSlash(moduleMD.getAltDD());
                    altDDURL = new URL(url, uri);
                }
            }

            ObjectInstance instance = findObjectInstance(applicationContainerFactoryName, true);

            Object params[] = new Object[] { appClientURL, deploymentOrigin, moduleMD.getJava(), ea, altDDURL };
            String sig[] = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "solberel.kernel.ServicePartition",
                "java.net.URL"
            };
            factoryModules = (Collection)invokeMethod(instance.getObjectName(), "create", params, sig);
            addResources(url, appClientURL, applicationContainerFactoryName);
            return factoryModules;
        } catch (MBeanException mbe) {
            Exception e = mbe.getTargetException();

            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(mbe);
            }
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    /** Creates a J2SE service module
      * @param url ear url
      * @param deploymentOrigin deployment origin
      * @param ea enterprise application
      * @param service EAR-relative URI of the service
      * @return collection of service modules
      */
    protected Collection createServiceModule(URL url, String deploymentOrigin, EnterpriseApplication ea, String service)
            throws DeploymentException {
        Collection factoryModules = null;
        try {
            String earURL = url.toString();
            URL serviceURL;
            
            // Get a local copy of the service
            if (earURL.endsWith(".ear") || earURL.endsWith(".zip")) {
                // unzip the service, if necessary
                serviceURL = URLUtil.getNestedFile(url, service, getTemporaryDirectory());
            } else {
                // get the URL to the file, making a local copy if it is an archive
                String uri = URLUtil.uriSlash(service);
                serviceURL = makeCopyIfNecessary(new URL(url, uri));
            }
            
            // The service module is named from the prefix of its EAR-relative URI.
            String name = FileUtils.extractPrefix(service);

            ObjectInstance instance = findObjectInstance(serviceFactoryName, true);

            Object params[] = new Object[] { serviceURL, deploymentOrigin, name, ea };
            String sig[] = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "solberel.kernel.ServicePartition"
            };
            factoryModules = (Collection)invokeMethod(instance.getObjectName(), "create", params, sig);
            addResources(url, serviceURL, serviceFactoryName);
            return factoryModules;
        } catch (MBeanException mbe) {
            Exception e = mbe.getTargetException();

            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(mbe);
            }
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    /** Creates a Web module
      * @param url ear url
      * @param earName ear name
      * @param moduleMD module meta data
      * @return collection of web application modules
      */
    protected Collection createWebModule(URL url, String deploymentOrigin, String earName, ModuleMetaData moduleMD)
            throws DeploymentException {
        Collection factoryModules = null;
        try {
            WebMetaData webMD = moduleMD.getWebMetaData();

            URL altDDURL = null;
            String earURL = url.toString();
            URL webAppURL;
            // Get a local copy of the web app
            if (earURL.endsWith(".ear") || earURL.endsWith(".zip")) {
                // unzip the web app if necessary
                webAppURL = URLUtil.getNestedFile(url, webMD.getWebURI(), getTemporaryDirectory());
                if (moduleMD.getAltDD() != null) {
                    altDDURL = URLUtil.getNestedFile(url, moduleMD.getAltDD(), getTemporaryDirectory());
                }
            } else {
                // get the URL to the web app, making a local copy if it is an archive
                String webURI = webMD.getWebURI();
                // The trailing slash makes new URL resolve the web URI as a directory. For
                // example, "shop.war" becomes "shop.war/". java.io.File drops the trailing
                // separator, so a packed WAR file is still found and expanded by
                // makeCopyIfNecessary.
                if (!webURI.endsWith("/") && !webURI.endsWith("\\")) {
                    webURI = webURI + "/";
                }
                webAppURL = makeCopyIfNecessary(new URL(url, webURI));
                if (moduleMD.getAltDD() != null) {
                    webURI = URLUtil.uriSlash(moduleMD.getAltDD());
                    altDDURL = new URL(url, webURI);
                }
            }

            ObjectInstance instance = findObjectInstance(webApplicationFactoryName, true);

            Object params[] = new Object[] {
                webAppURL,
                deploymentOrigin,
                webMD.getWebURI(),
                altDDURL,
                webMD.getContextRoot(),
                earName
            };
            String sig[] = new String[] {
                "java.net.URL",
                "java.lang.String",
                "java.lang.String",
                "java.net.URL",
                "java.lang.String",
                "java.lang.String"
            };
            factoryModules = (Collection)invokeMethod(instance.getObjectName(), "create", params, sig);
            addResources(url, webAppURL, webApplicationFactoryName);
            return factoryModules;
        } catch (MBeanException mbe) {
            Exception e = mbe.getTargetException();

            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(mbe);
            }
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    /** Gets the application container factory name
      * @return application container factory name
      */
    public String getApplicationContainerFactoryName() {
        return applicationContainerFactoryName;
    }

    /** Gets the EJB container factory name
      * @return EJB container factory name
      */
    public String getEJBContainerFactoryName() {
        return ejbContainerFactoryName; 
    }

    /** Gets the J2EE connector factory name
      * @return J2EE connector factory name
      */
    public String getJ2EEConnectorFactoryName() {
        return j2eeConnectorFactoryName;
    }

    public String getObjectName() {
        return "EnterpriseApplicationFactory";
    }

    /** Gets the Service factory name
      * @return service factory name
      */
    public String getServiceFactoryName() {
        return serviceFactoryName;
    }

    /** Gets the web application factory name
      * @return web application factory name
      */
    public String getWebApplicationFactoryName() {
        return webApplicationFactoryName;
    }

    /** Loads an ApplicationMetaData, which consists of the parsed
      * representation of the J2EE META-INF/application.xml file as well
      * as the J2EE Application-specific META-INF/jrun-application.xml
      * file.
      * @param url ear url
      * @param deploymentOrigin description of the ear's physical location (jar, directory, etc...) (should always be an ear)
      * @param earName name of the ear to load
      * @return application meta data
      */
    public ApplicationMetaData loadApplicationMetaData(URL url, String deploymentOrigin, String earName)
            throws DeploymentException {
        ApplicationMetaData appMD = new ApplicationMetaData();

        // Load from application.xml
        URL descriptorURL = getResource(url, APPLICATION_XML);
        if (descriptorURL == null) {
            // application.xml is required. This exception is thrown outside the try below, so it
            // does not get the CouldNotDeploy message added.
            throw new DeploymentFileNotFoundException(APPLICATION_XML);
        }

        try {
            appMD.importXML(descriptorURL);
            loadJRunApplicationMetaData(url, deploymentOrigin, earName, appMD);
            return appMD;
        } catch(Exception e) {
            String msg = RB.getString(this, "EnterpriseApplicationFactory.CouldNotDeploy", url.toString());
            // An existing DeploymentException keeps its own type and gains the context message.
            // Anything else is wrapped with that message.
            if (e instanceof DeploymentException) {
                DeploymentException de = (DeploymentException)e;
                de.addMessage(msg);
                throw de;
            } else {
                throw new DeploymentException(msg, e);
            }
        }
    }

    protected void loadJRunApplicationMetaData(URL url, String deploymentOrigin, String earName, ApplicationMetaData appMD)
            throws Exception {
        URL urlDirectory = URLUtil.generateURLDirectory(url, deploymentOrigin);
        // The loader searches only the EAR URL and the directory URLUtil derives from it. With
        // NullClassLoader as its parent, a descriptor of the same name on the server classpath
        // cannot be picked up in place of the EAR's own.
        URLClassLoader deploymentLoader = new URLClassLoader(new URL[] { url, urlDirectory }, NullClassLoader.getNullClassLoader());

        try {
            URL descriptorURL = null;

            // see if we have a <ear prefix>.jrun.xml file, else fall back to META-INF/jrun-application.xml
            String filePrefix = FileUtils.extractPrefix(earName);
            // The EAR-specific file wins over META-INF/jrun-application.xml. If the prefix of
            // earName is "shop", "shop.jrun.xml" is tried first.
            descriptorURL = getResource(url, deploymentLoader, filePrefix + JRUN_XML);
            if (descriptorURL == null) {
                descriptorURL = getResource(url, deploymentLoader, JRUN_APPLICATION_XML);
            }

            // if didn't find the descriptor, just leave
            if (descriptorURL == null) {
                // A missing JRun descriptor is not an error. appMD keeps no JRun metadata, so
                // create() builds no service modules.
                return;
            }

            JRunApplicationMetaData appJMD = new JRunApplicationMetaData();
            appJMD.importXML(descriptorURL);

            appMD.setJRunApplicationMetaData(appJMD);
        } finally {
            // Closing the loader releases any archive it opened, whether the descriptor was found,
            // missing, or failed to parse.
            deploymentLoader.close();
        }
    }

    protected URL makeCopyIfNecessary(URL url) throws IOException {
        // if the URL points to an existing file (not a directory), make an expanded copy in a temp dir
        URL localURL = url;
        File urlFile = new File(url.getFile());
        // Only an existing plain file is expanded into the temporary directory. Directories and
        // missing paths are returned unchanged.
        if (urlFile.exists() && !urlFile.isDirectory()) {
            File urlCopy = URLUtil.makeExpandedLocalCopy(url, getTemporaryDirectory());
            localURL = urlCopy.toURL();
        }
        return localURL;
    }

    /** Sets the application container factory name
      * @param applicationContainerFactoryName application container factory name
      */
    public void setApplicationContainerFactoryName(String applicationContainerFactoryName) {
        this.applicationContainerFactoryName = applicationContainerFactoryName;
    }

    /** Sets the EJB container factory name
      * @param ejbContainerFactoryName EJB container factory name
      */
    public void setEJBContainerFactoryName(String ejbContainerFactoryName) {
        this.ejbContainerFactoryName = ejbContainerFactoryName;
    }

    /** Sets the J2EE connector factory name
      * @param j2eeConnectorFactoryName J2EE connector factory name
      */
    public void setJ2EEConnectorFactoryName(String j2eeConnectorFactoryName) {
        this.j2eeConnectorFactoryName = j2eeConnectorFactoryName;
    }

    private void setEJBPeers(EnterpriseApplication ea) {
        // Every module, EJB modules included, receives the same collection of EJB modules.
        Collection ejbs = ea.getEJBModules();
        Iterator modules = ea.getModules();
        while (modules.hasNext()) {
            J2EEModule m = (J2EEModule)modules.next();
            m.setEJBPeers(ejbs);
        }
    }

    /** Sets the service factory name
      * @param serviceFactoryName service factory name
      */
    public void setServiceFactoryName(String serviceFactoryName) {
        this.serviceFactoryName = serviceFactoryName;
    }

    /** Sets the web application factory name
      * @param webApplicationFactoryName web application factory name
      */
    public void setWebApplicationFactoryName(String webApplicationFactoryName) {
        this.webApplicationFactoryName = webApplicationFactoryName;
    }
}
