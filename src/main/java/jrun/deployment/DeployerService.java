/*
 * Deploys, redeploys and undeploys modules from URLs, and keeps one WatchedDeployment per
 * normalized URL in the deployments map. A URL is first normalized by fixURLUtility and then
 * matched to the first factory whose fingerprints accept it, trying custom factories before
 * default ones. The factory's modules are named, initialized, started and post-started before the
 * entry is recorded. Once start() sets status 3, run() polls: it undeploys entries whose source is
 * gone, redeploys changed ones together with their EJB dependents, deploys new files from watched
 * directories, and reschedules itself while hotDeploy is on. URLs configured before startup are
 * queued and deployed when event type 1 arrives, and added watch directories and persistent URLs
 * are written back to the server descriptor file.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import jrun.appclient.ApplicationContainerFactory;
import jrun.connector.J2EEConnector;
import jrun.connector.J2EEConnectorFactory;
import jrun.ea.EnterpriseApplication;
import jrun.ea.EnterpriseApplicationFactory;
import jrun.ejb.EJBContainer;
import jrun.ejb.EJBContainerFactory;
import jrun.j2ee.J2EEModule;
import jrun.j2ee.J2EEModuleFactory;
import jrun.j2ee.metadata.EJBLocalRefMetaData;
import jrun.j2ee.metadata.EJBRefMetaData;
import jrun.j2ee.metadata.J2EEMetaData;
import jrun.j2ee.metadata.ServerJ2EEMetaData;
import jrun.servlet.WebApplicationFactory;
import jrun.servlet.WebApplicationService;

import solberel.cluster.ClusterableServiceAdapter;
import solberel.kernel.JRun;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.JRunServerMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.service.ServiceFactory;
import solberel.util.CompositeClassLoader;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.URLUtil;
import solberel.xml.MetaDataException;

public class DeployerService extends ClusterableServiceAdapter implements DeployerServiceMBean, DeployerServiceRemote, Runnable, ServerEventListener
{

  //----------------------------------------------------------------------------
  // Instance Variables
  //----------------------------------------------------------------------------
  private Map deployments = new HashMap();
  /**
   * Holds the canonical File of each watched directory and has its own lock. Readers outside that
   * lock iterate over a copy taken under it.
   */
  private ArrayList watchedDirectories = new ArrayList();
  /**
   * Factories found among this service's child services. Lookup consults them before the default
   * factories.
   */
  private ArrayList customFactories = new ArrayList();
  /**
   * Normalized URLs queued before startup and deployed by handleEvent, plus URLs later recorded by
   * deployPersistentURL.
   */
  private ArrayList persistentURLs = new ArrayList();
  /**
   * Built-in factories, in the order init() adds them. Only factories whose MBean registration
   * succeeded are in this list.
   */
  private ArrayList defaultFactories = new ArrayList();
  /**
   * Installed as the thread context loader around deploy and undeploy work. redeploy replaces it
   * through create().
   */
  private CompositeClassLoader serverClassLoader;
  private boolean hotDeploy = true;
  private boolean persistXML = false;
  private boolean validateXML = false;
  /**
   * Set true only after the first startup pass and the queued persistent URLs have been processed,
   * whether or not they succeeded.
   */
  private boolean startupDeployComplete = false;
  private File serverDescriptorFile;
  /**
   * Given in seconds; run() converts it to milliseconds when it reschedules, so 5 becomes 5000.
   */
  private long pollFrequency = 5; // in seconds
  /**
   * Holds a canonical path once setTemporaryDirectory has run. Archives are expanded into it
   * before deployment.
   */
  private String temporaryDirectory;

  public DeployerService()
  {
    // Wraps whatever context loader the constructing thread has, so deployed code can still see
    // classes from that loader.
    serverClassLoader = new CompositeClassLoader(Thread.currentThread().getContextClassLoader());
    // The descriptor that addDeployDirectory and the persistent-URL methods rewrite is
    // SERVER-INF/jrun.xml under the server root.
    String serverRootPath = JRun.getServerRootDirectory();
    File serverInfDir = new File(serverRootPath, "SERVER-INF");
    serverDescriptorFile = new File(serverInfDir, "jrun.xml");
  }
  //----------------------------------------------------------------------------
  // Private Instance methods
  //----------------------------------------------------------------------------
  private void addDefaultFactory(J2EEModuleFactory j2eeModuleFactory)
  {
    // Registration runs before the factory is added to the list. A factory whose registration
    // throws is logged and never consulted for lookups.
    try
    {
      j2eeModuleFactory.setDomainName("DeployerService");
      server.registerMBean(j2eeModuleFactory, new ObjectName(getDomainName(), "service", j2eeModuleFactory.getObjectName()));
      defaultFactories.add(j2eeModuleFactory);
    }
    catch (Exception exception)
    {
      String message = RB.getString(this, "DeployerService.Unexpected");
      getLogger().logError(message, exception);
    }
  }

  /**
   * Deploys each file that DeployDirectoryFilter accepts in a watched directory, unless its URL
   * already has an entry, including a failed one.
   */
  public void checkWatchedDirectories() throws DeploymentException
  {
    Iterator iterator;
    synchronized (watchedDirectories)
    {
      // Iterating over a copy lets directories be added or removed during a pass without a
      // ConcurrentModificationException.
      iterator = new ArrayList(watchedDirectories).iterator();
    }

    while (iterator.hasNext())
    {
      File dir = (File) iterator.next();

      if (!dir.exists())
      {
        // A vanished directory stays in the list and is reported again on every poll.
        getLogger().logWarning(RB.getString(this, "DeployerService.WatchedDirectoryNotFound", dir));
        continue;
      }

      File[] files = dir.listFiles(new DeployDirectoryFilter());

      // listFiles returns null when the directory cannot be read, so such a directory is skipped
      // for this pass.
      if ((files == null) || (files.length == 0))
      {
        continue;
      }

      for (int i = 0; i < files.length; i++)
      {
        File watchedFile = files[i];

        try
        {
          // The parent directory is canonical, so this URL matches the key that deploy() derives
          // through fixURLUtility, and the containsKey test works.
          URL watchedURL = watchedFile.toURL();

          if (!deployments.containsKey(watchedURL))
          {
            deploy(watchedURL);
          }
        }
        catch (DeploymentInValidApplicationException inValidEx)
        {
          //Already logged
        }

        catch (Exception exception)
        {
          // Each file's failure is logged on its own, so one bad file does not stop the rest of
          // the directory from deploying.
          String message = RB.getString(this, "DeployerService.DeployFailed", watchedFile);
          getLogger().logError(message, exception);
        }
      }
    }
  }

  /**
   * Records an entry for url even when deployment fails, with null modules in that case, unless
   * building the failure entry itself throws IOException. Callers must already hold the
   * deployments lock.
   */
  private void createWatchedDeployment(URL url) throws DeploymentException
  {
    File file = null;
    File tempFile = null;
    J2EEModuleFactory j2eeModuleFactory = null;

    URL deploymentURL = url;
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();

    try
    {
      // Factories and modules load their classes through the server composite loader. The finally
      // block restores the caller's loader.
      Thread.currentThread().setContextClassLoader(serverClassLoader);
      file = new File(url.getFile());

      // An archive file is expanded into the temporary directory, and the factory and modules work
      // from that copy. The original url stays the map key, and the original file is what the
      // entry keeps.
      if (file.exists() && !file.isDirectory())
      {
        tempFile = URLUtil.makeExpandedLocalCopy(url, temporaryDirectory);
        deploymentURL = tempFile.toURL();
      }

      // The factory receives both the expanded location and the original URL, so its fingerprint
      // check can look at either.
      j2eeModuleFactory = lookupJ2EEModuleFactory(deploymentURL, url);

      if (j2eeModuleFactory == null)
      {
        // The entry is stored before throwing so that watched-directory polling sees the URL as
        // known and skips it on later passes.
        deployments.put(url, new WatchedFile(url, file, null, j2eeModuleFactory, tempFile));
        String message = RB.getString(this, "DeployerService.InvalidApp", url.toString());
        throw new DeploymentInValidApplicationException(message);
      }

      String deploymentOrigin = url.toString();

      if (getLogger().isDebugEnabled())
      {
        String message = RB.getString(this, "DeployerService.Deploying", deploymentOrigin, j2eeModuleFactory.getClass().getName());
        getLogger().logDebug(message);
      }

      // For a directory the module name comes from the directory's own name. For an archive it
      // comes from the original file name, not from the temp copy.
      Collection modules = j2eeModuleFactory.create(deploymentURL, deploymentOrigin, file.getName());

      // Initialize and start the created modules before recording the deployment.
      this.initModules(modules, url);

      // The entry type follows the source: a local directory keeps the factory's resource list, a
      // local archive keeps its temp copy, and anything else becomes a WatchedURL.
      if (file.exists())
      {
        // Local file.
        if (file.isDirectory())
        {
          Collection resources = j2eeModuleFactory.getResources(deploymentURL);
          deployments.put(url, new WatchedOpenModule(url, file, modules, j2eeModuleFactory, resources));
        }
        else
        {
          deployments.put(url, new WatchedFile(url, file, modules, j2eeModuleFactory, tempFile));
        }
      }
      else
      {
        // Not a local file.
        deployments.put(url, new WatchedURL(url, modules, j2eeModuleFactory, tempFile));
      }
    }
    catch (Throwable throwable)
    {
      // Each failure entry mirrors the type the success path would have chosen, but holds null
      // modules. This lets deploy() try again later.
      try
      {
        if (file != null && file.exists())
        {
          if (file.isDirectory())
          {
            WatchedOpenModule watchedOpenModule;
            // The factory is null when lookup found no match, so there is no resource list to
            // keep.
            if (j2eeModuleFactory != null)
            {
              Collection resources = j2eeModuleFactory.getResources(deploymentURL);
              watchedOpenModule = new WatchedOpenModule(url, file, null, j2eeModuleFactory, resources);
            }
            else
            {
              watchedOpenModule = new WatchedOpenModule(url, file, null, null, null);
            }
            deployments.put(url, watchedOpenModule);
          }
          else
          {
            deployments.put(url, new WatchedFile(url, file, null, j2eeModuleFactory, tempFile));
          }
        }
        else
        {
          deployments.put(url, new WatchedURL(url, null, j2eeModuleFactory, tempFile));
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }

      // DeploymentExceptions pass through unchanged so that deploy()'s catch clauses can still
      // tell them apart. Anything else, Errors included, is wrapped.
      if (throwable instanceof DeploymentException)
      {
        throw (DeploymentException) throwable;
      }
      else
      {
        throw new DeploymentException(throwable.getMessage(), throwable);
      }
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }
  }
  //----------------------------------------------------------------------------
  // ServerAdapter-specific Instance Methods
  //----------------------------------------------------------------------------
  public void destroy() throws Exception
  {
    // Destroys every module without stopping it first. If one destroy throws, the loop ends and
    // super.destroy() is skipped.
    synchronized (deployments)
    {
      Iterator valueIterator = deployments.values().iterator();
      while (valueIterator.hasNext())
      {
        WatchedDeployment deployment = (WatchedDeployment) valueIterator.next();
        Iterator moduleIterator = deployment.getJ2EEModules();
        if (moduleIterator != null)
        {
          while (moduleIterator.hasNext())
          {
            J2EEModule module = (J2EEModule) moduleIterator.next();
            module.destroy();
          }
        }
      }
    }
    super.destroy();
    status = 0;
  }
  //----------------------------------------------------------------------------
  // ServerEventListener-specific Methods
  //----------------------------------------------------------------------------
  public void handleEvent(ServerEvent event, Object handback)
  {
    // Only event type 1 triggers the startup pass. All other events are ignored.
    if (event.getType() == 1)
    {
      try
      {
        run(); // first pass now, so that startupDeployComplete covers the deploy directories
      }
      catch (Exception exception)
      {
        String message = RB.getString(this, "DeployerService.ScheduleFailed");
        getLogger().logError(message, exception);
      }

      // Go through and deploy the persistent urls, which are
      // queued up for deployment
      synchronized (persistentURLs)
      {
        // deploy() logs its own failures, so the loop moves on to the next queued URL.
        Iterator i = persistentURLs.iterator();

        while (i.hasNext())
        {
          URL url = (URL) i.next();

          try
          {
            deploy(url);
          }
          catch (DeploymentException deploymentException)
          {
            // Already logged
          }
          catch (RemoteException remoteException)
          {
            remoteException.printStackTrace();
          }
        }
      }

      startupDeployComplete = true;
    }
  }
  //----------------------------------------------------------------------------
  // DeployerServiceRemote-specific Methods
  //----------------------------------------------------------------------------
  public void deploy(URL url) throws DeploymentException, RemoteException
  {
    // Refuses a URL whose entry already has modules. An entry with null modules, left by a failed
    // attempt, is simply replaced.
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();

    try
    {
      Thread.currentThread().setContextClassLoader(serverClassLoader);

      // Normalizing first makes two spellings of the same file, such as /apps/./x.war and
      // /apps/x.war, share one key.
      url = this.fixURLUtility(url);

      synchronized (deployments)
      {
        WatchedDeployment watchedDeployment = (WatchedDeployment) deployments.get(url);

        if (watchedDeployment != null && watchedDeployment.getJ2EEModules() != null)
        {
          String message = RB.getString(this, "DeployerService.AlreadyDeployed", url.toString());
          throw new AlreadyDeployedException(message);
        }

        // Checking and creating under one lock stops two concurrent calls for the same URL from
        // both passing the already-deployed check.
        createWatchedDeployment(url);
      }
    }
    catch (DeploymentInValidApplicationException inValidException)
    {
      // An invalid application gets its full stack trace only at debug level; otherwise only its
      // message is logged as a warning. It is rethrown in both cases.
      String message = RB.getString(this, "DeployerService.DeployFailed", url.toString());
      inValidException.addMessage(message);

      if (getLogger().isDebugEnabled())
      {
        getLogger().logError(inValidException);
      }
      else
      {
        if (getLogger().isWarningEnabled())
        {
          getLogger().logWarning(inValidException.getMessage());
        }
      }
      throw inValidException;
    }
    catch (DeploymentException deploymentException)
    {
      // The failing URL is appended to the exception's messages before logging, so callers higher
      // up see both the cause and the URL.
      String message = RB.getString(this, "DeployerService.DeployFailed", url.toString());
      deploymentException.addMessage(message);
      getLogger().logError(deploymentException);
      throw deploymentException;
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }
  }

  /**
   * Collects every entry with at least one module whose EJB references name a JNDI name bound by
   * an EJB container in watchedDeployment. The set can contain watchedDeployment itself, holds
   * each entry once, and is empty but never null when there are no EJB containers.
   */
  private Collection getDependents(WatchedDeployment watchedDeployment) throws DeploymentException
  {
    List ejbJNDINames = this.getDeployedEJBJNDINames(watchedDeployment);
    Collection dependents = new HashSet();
    if (ejbJNDINames.size() > 0)
    {
      synchronized (deployments)
      {
        Iterator deploymentsIterator = deployments.values().iterator();

        while (deploymentsIterator.hasNext())
        {
          WatchedDeployment dependent = (WatchedDeployment) deploymentsIterator.next();

          Iterator moduleIterator = dependent.getJ2EEModules();

          if (moduleIterator == null)
          {
            continue;
          }

          while (moduleIterator.hasNext())
          {
            J2EEModule j2eeModule = (J2EEModule) moduleIterator.next();

            if (isDependent(ejbJNDINames, j2eeModule))
            {
              dependents.add(dependent);
            }
          }
        }
        return dependents;
      }
    }
    else
    {
      return dependents;
    }
  }

  public String[] getDeployDirectoryList()
  {
    // setDeployDirectory does not check for duplicates, so one directory can appear here more than
    // once, in the order it was added.
    synchronized (watchedDirectories)
    {
      String[] strArray = new String[watchedDirectories.size()];
      int i = 0;

      Iterator iterator = watchedDirectories.iterator();

      while (iterator.hasNext())
      {
        File file = (File) iterator.next();
        strArray[i] = file.getAbsolutePath();
        i++;
      }

      return strArray;
    }
  }

  public String[] getDeployedURLs()
  {
    List urls = new ArrayList();

    synchronized (deployments)
    {
      // Failed entries with null modules are listed too, since the map keeps them.
      Iterator iterator = deployments.values().iterator();

      while (iterator.hasNext())
      {
        WatchedDeployment watchedDeployment = (WatchedDeployment) iterator.next();
        urls.add(watchedDeployment.getURL().toString());
      }
    }

    return (String[]) urls.toArray(new String[0]);
  }

  public String[] getEARs()
  {
    // Each of these four getters filters the deployed modules by runtime class, so instances of
    // subclasses are included.
    return getDeployedComponentObjectNames(EnterpriseApplication.class);
  }

  public String[] getEJBs()
  {
    return getDeployedComponentObjectNames(EJBContainer.class);
  }

  public String[] getRARs()
  {
    return getDeployedComponentObjectNames(J2EEConnector.class);
  }

  public String[] getWARs()
  {
    return getDeployedComponentObjectNames(WebApplicationService.class);
  }

  // Returns the object names of all modules deployed from the given URL.
  public ArrayList getDeployedComponentObjectNames(URL url) throws DeploymentException
  {
    ArrayList names = new ArrayList();
    // Normalizes the URL the same way deploy() does, so any spelling accepted there finds the
    // entry. An unknown URL raises NoSuchURL.
    url = fixURLUtility(url);
    synchronized (deployments)
    {
      WatchedDeployment watchedDeployment = (WatchedDeployment) deployments.get(url);
      if (watchedDeployment == null)
      {
        throw new DeploymentException(RB.getString(this, "DeployerService.NoSuchURL", url.toString()));
      }
      Iterator modIterator = watchedDeployment.getJ2EEModules();
      while (modIterator != null && modIterator.hasNext())
      {
        J2EEModule mod = (J2EEModule) modIterator.next();
        // Builds the name as the module's domain, then ":service=", then its name.
        names.add(mod.getDomainName() + ":service=" + mod.getName());
      }
    }
    return names;
  }

  private String[] getDeployedComponentObjectNames(Class type)
  {
    List names = new ArrayList();

    synchronized (deployments)
    {
      Iterator iterator = deployments.values().iterator();

      while (iterator.hasNext())
      {
        WatchedDeployment watchedDeployment = (WatchedDeployment) iterator.next();
        Iterator modIterator = watchedDeployment.getJ2EEModules();
        while (modIterator != null && modIterator.hasNext())
        {
          J2EEModule mod = (J2EEModule) modIterator.next();
          // isInstance also matches subclasses of the requested type.
          if (type.isInstance(mod))
          {
            names.add(mod.getDomainName() + ":service=" + mod.getName());
          }
        }
      }
    }
    return (String[]) names.toArray(new String[0]);
  }

  /**
   * Returns one JNDI name per EJB container module, or an empty list when the entry has no
   * modules.
   */
  private List getDeployedEJBJNDINames(WatchedDeployment watchedDeployment)
  {
    List ejbJNDINames = new ArrayList();
    Iterator moduleIterator = watchedDeployment.getJ2EEModules();

    if (moduleIterator != null)
    {
      while (moduleIterator.hasNext())
      {
        J2EEModule j2eeModule = (J2EEModule) moduleIterator.next();
        if (j2eeModule instanceof EJBContainer)
        {
          EJBContainer ejbContainer = (EJBContainer) j2eeModule;
          ejbJNDINames.add(ejbContainer.getEJBMetaData().getJNDIName());
        }
      }
      return ejbJNDINames;
    }
    else
    {
      return ejbJNDINames;
    }
  }

  public boolean getHotDeploy()
  {
    return hotDeploy;
  }

  public long getPollFrequency()
  {
    return pollFrequency;
  }

  public String getTemporaryDirectory()
  {
    return temporaryDirectory;
  }

  public void init() throws Exception
  {
    super.init();

    // Order matters here, because lookup picks the first factory whose fingerprints match.
    addDefaultFactory(new ApplicationContainerFactory());
    addDefaultFactory(new EnterpriseApplicationFactory());
    addDefaultFactory(new WebApplicationFactory());
    addDefaultFactory(new EJBContainerFactory());
    addDefaultFactory(new J2EEConnectorFactory());
    addDefaultFactory(new ServiceFactory());

    // Every child service that implements J2EEModuleFactory becomes a custom factory and takes
    // priority over all defaults.
    for (Iterator serviceIterator = getServices(); serviceIterator.hasNext();)
    {
      Object service = serviceIterator.next();

      if (service instanceof J2EEModuleFactory)
      {
        customFactories.add((J2EEModuleFactory) service);
      }
    }

    // Reapplies the current settings so the factories created above receive them.
    // setTemporaryDirectory also creates the directory and canonicalizes its path.
    setPersistXML(persistXML);
    setTemporaryDirectory(temporaryDirectory);
    setValidateXML(validateXML);
    status = 1;
  }

  private void initModules(Collection modules, URL url) throws Exception
  {
    // Each module runs through setName, init, start and postStart before the next one begins. If
    // any step throws, every module in the collection, including ones not yet reached, is torn
    // down before the original exception is rethrown.
    try
    {
      // Each module is named after the deployment origin before it is initialized.
      Iterator iterator = modules.iterator();
      while (iterator.hasNext())
      {
        J2EEModule j2eeModule = (J2EEModule) iterator.next();
        // Every module is named after the original URL, not the expanded temp copy.
        j2eeModule.setName(url);
        j2eeModule.init();
        j2eeModule.start();
        j2eeModule.postStart();

      }
    }
    catch (Exception exception)
    {
      Iterator iterator = modules.iterator();

      while (iterator.hasNext())
      {
        J2EEModule j2eeModule = (J2EEModule) iterator.next();
        try
        {
          // Only modules reporting status 3, the value start() sets in this class, are stopped
          // before being destroyed.
          if (j2eeModule.getStatus() == 3)
          {
            j2eeModule.stop();
          }
          j2eeModule.destroy();
        }
        catch (Exception nestedException)
        {
          // Log and continue so the original error is still rethrown
          getLogger().logError(nestedException);
        }
      }
      throw exception;
    }
  }

  /**
   * A module counts as dependent when any remote EJB reference matches a listed JNDI name. Local
   * references are checked only when no remote one matched, and only for ServerJ2EEMetaData. Null
   * metadata gives false.
   */
  private boolean isDependent(List ejbJNDINames, J2EEModule j2eeModule)
  {
    boolean isDependent = false;
    J2EEMetaData j2eeMetaData = j2eeModule.getJ2EEMetaData();

    if (j2eeMetaData != null)
    {
      Iterator ejbRefIterator = j2eeMetaData.getEJBRefs();

      if (ejbRefIterator != null)
      {
        while (ejbRefIterator.hasNext())
        {
          EJBRefMetaData ejbRefMetaData = (EJBRefMetaData) ejbRefIterator.next();
          if (ejbJNDINames.contains(ejbRefMetaData.getJNDIName()))
          {
            isDependent = true;
            break;
          }
        }
      }
      if (!isDependent && j2eeMetaData instanceof ServerJ2EEMetaData)
      {
        ServerJ2EEMetaData serverJ2EEMetaData = (ServerJ2EEMetaData) j2eeMetaData;

        Iterator ejbLocalRefIterator = serverJ2EEMetaData.getEJBLocalRefs();
        while (ejbLocalRefIterator != null && ejbLocalRefIterator.hasNext())
        {
          EJBLocalRefMetaData ejbLocalRefMetaData = (EJBLocalRefMetaData) ejbLocalRefIterator.next();
          if (ejbJNDINames.contains(ejbLocalRefMetaData.getJNDIName()))
          {
            isDependent = true;
            break;
          }
        }
      }
    }
    return isDependent;
  }

  public boolean isDeployed(URL url) throws DeploymentException, RemoteException
  {
    url = this.fixURLUtility(url);
    // Also returns true for entries left by failed deployments that hold no modules.
    return deployments.containsKey(url);
  }

  public boolean isPersistXML()
  {
    return persistXML;
  }

  public boolean isValidateXML()
  {
    return validateXML;
  }

  public boolean isStartupDeployComplete() throws RemoteException
  {
    return startupDeployComplete;
  }

  public J2EEModuleFactory lookupJ2EEModuleFactory(URL url, URL originURL) throws DeploymentException
  {
    // Returns null when no factory in either list matches.
    J2EEModuleFactory j2eeModuleFactory = lookupJ2EEModuleFactory(url, originURL, customFactories.iterator());

    if (j2eeModuleFactory == null)
    {
      j2eeModuleFactory = lookupJ2EEModuleFactory(url, originURL, defaultFactories.iterator());
    }

    return j2eeModuleFactory;
  }

  public J2EEModuleFactory lookupJ2EEModuleFactory(URL url, URL originURL, Iterator factoryIterator) throws DeploymentException
  {
    J2EEModuleFactory result = null;

    // The first factory in iteration order that accepts the fingerprints wins, and later ones are
    // not asked.
    while (factoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) factoryIterator.next();

      if (j2eeModuleFactory.matchesFingerPrints(url, originURL))
      {
        result = j2eeModuleFactory;
        break;
      }
    }

    return result;
  }

  //----------------------------------------------------------------------------
  // Runnable-specific Methods
  //----------------------------------------------------------------------------
  private void redeployChanged() throws Exception
  {
    // The lock is reentrant, so the nested synchronized blocks inside redeploy do not block this
    // thread.
    synchronized (deployments)
    {
      // redeploy removes and re-adds map entries, so the loop works on an array snapshot instead
      // of a live iterator.
      Object[] watchedDeployments = deployments.values().toArray();

      for (int i = 0; i < watchedDeployments.length; i++)
      {
        WatchedDeployment watchedDeployment = (WatchedDeployment) watchedDeployments[i];
        if (watchedDeployment.changed())
        {
          redeploy(watchedDeployment.getURL());
        }
      }
    }
  }

  public void run()
  {
    // Does nothing unless start() has set status 3. After stop() sets status 5, run() neither
    // works nor reschedules, which ends the polling cycle.
    if (status == 3)
    {
      try
      {
        synchronized (deployments)
        {
          // Undeploy removed applications.
          undeployRemoved();
          // Redeploy changed applications.
          redeployChanged();
          // Process the watched directories
          checkWatchedDirectories();
        }
      }
      catch (DeploymentInValidApplicationException inValidEx)
      {
        //Already logged
      }
      catch (Exception e)
      {
        // A failed pass is logged, and rescheduling below still happens, so polling keeps going.
        getLogger().logError(e.getMessage(), e);
      }
      try
      {
        if (hotDeploy)
        {
          // The next pass is scheduled only after this one finishes, so the interval is measured
          // from the end of a pass.
          scheduleRunnable(this, pollFrequency * 1000);
        }
        else if (getLogger().isDebugEnabled())
        {
          getLogger().logDebug(RB.getString(this, "DeployerService.NoHotDeploy"));
        }
      }
      catch (Exception e)
      {
        getLogger().logError(e.getMessage(), e);
      }
    }
  }

  public void setDeployDirectory(String path) throws DeploymentException
  {
    // Creates the directory if it is missing and stores its canonical form. Only the in-memory
    // list changes; nothing is written to the descriptor here.
    synchronized (watchedDirectories)
    {
      try
      {
        File file = new File(path);

        if (!file.exists())
        {
          file.mkdirs();
        }

        // Fails when mkdirs could not create the directory or when the path names a regular file.
        if (!file.exists() || !file.isDirectory())
        {
          String message = RB.getString(this, "DeployerService.WatchFailed", file);
          getLogger().logError(message);
          throw new DeploymentException(message);
        }

        watchedDirectories.add(file.getCanonicalFile());
        if (getLogger().isDebugEnabled())
        {
          String message = RB.getString(this, "DeployerService.Watching", file);
          getLogger().logDebug(message);
        }
      }
      catch (IOException ioe)
      {
        String message = RB.getString(this, "DeployerService.WatchFailed", path);
        getLogger().logError(message, ioe);
        throw new DeploymentException(message);
      }
    }
  }

  /**
   * Refuses a path whose canonical form matches any deployDirectory attribute in the descriptor,
   * after the attribute's dynamic variables are expanded and its backslashes turned into slashes.
   * Otherwise it starts watching the path and appends it, as given, to the descriptor.
   */
  public void addDeployDirectory(String path) throws DeploymentException
  {
    boolean alreadyWatched = false;
    try
    {
      JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
      ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");

      File file;
      try
      {
        file = new File(path).getCanonicalFile();
        Iterator iterator = serviceMetaData.getAttributes();

        while (iterator.hasNext())
        {
          AttributeMetaData attr = (AttributeMetaData) iterator.next();
          if (attr.getName().equals("deployDirectory"))
          {
            String compare = attr.getText();
            compare = PropertiesUtil.expandDynamicVariables(compare, null, System.getProperties());
            compare = compare.replace('\\', '/');
            if (new File(compare).getCanonicalFile().equals(file))
            {
              alreadyWatched = true;
              break;
            }
          }
        }
      }
      catch (IOException ioe)
      {
        // Ignore
      }

      if (alreadyWatched)
      {
        String message = RB.getString(this, "DeployerService.AlreadyWatched", path);
        throw new DeploymentException(message);
      }

      setDeployDirectory(path);
      // The raw path is stored, so any variables in it are expanded only when the descriptor is
      // read again.
      new AttributeMetaData(serviceMetaData, "deployDirectory", null, path);
      serverMetaData.exportDocument();
    }
    catch (MetaDataException mde)
    {
      String message = RB.getString(this, "DeployerService.WatchFailed", path);
      getLogger().logError(message);
      throw new DeploymentException(message);
    }
    catch (DeploymentException de)
    {
      throw de;
    }
  }

  public void removeDeployDirectory(String path) throws DeploymentException
  {
    boolean removed = false;
    File file = new File(path);
    try
    {
      // Canonical form is what setDeployDirectory stored, so equals can match the list entry.
      file = file.getCanonicalFile();
    }
    catch (IOException ioe)
    {
      String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
      getLogger().logError(message);
      throw new DeploymentException(message);
    }

    synchronized (watchedDirectories)
    {
      // Only the first matching entry is removed, so a directory added twice stays watched once.
      for (Iterator iterator = watchedDirectories.iterator(); iterator.hasNext();)
      {
        if (!((File) iterator.next()).equals(file))
        {
          continue;
        }

        iterator.remove();
        String message = RB.getString(this, "DeployerService.RemoveWatching", file);
        getLogger().logInfo(message);
        removed = true;
        break;
      }
    }

    if (removed)
    {
      try
      {
        JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
        ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");
        Iterator iterator = serviceMetaData.getAttributes();

        while (iterator.hasNext())
        {
          AttributeMetaData attr = (AttributeMetaData) iterator.next();
          if (attr.getName().equals("deployDirectory"))
          {
            String compare = attr.getText();
            compare = PropertiesUtil.expandDynamicVariables(compare, null, System.getProperties());
            compare = compare.replace('\\', '/');
            if (new File(compare).getCanonicalFile().equals(file))
            {
              // Removes only the first descriptor attribute that resolves to this directory. If no
              // attribute matches, the in-memory removal stands and no error is raised.
              attr.remove();
              serverMetaData.exportDocument();
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
        getLogger().logError(message);
        // If the descriptor could not be updated, the watch is restored, now at the end of the
        // list, before the error is reported.
        setDeployDirectory(path);
        throw new DeploymentException(message);
      }
    }
    else
    {
      String message = RB.getString(this, "DeployerService.RemoveWatchFailed", file);
      getLogger().logError(message);
      throw new DeploymentException(message);
    }
  }

  public void setHotDeploy(boolean newValue)
  {
    // Only a real transition does anything; setting the current value again has no effect.
    boolean oldValue = hotDeploy;

    hotDeploy = newValue;

    if (oldValue && !newValue)
    {
      try
      {
        // Turning hot deploy off cancels the pending poll, and any failure to do so is ignored.
        unscheduleRunnable(this);
      }
      catch (Exception exception)
      {
      }
    }
    else if (!oldValue && newValue)
    {
      try
      {
        String message = RB.getString(this, "DeployerService.HotDeploy");
        getLogger().logInfo(message);

        // Turning it on schedules an immediate pass only after start(). Before that, the first
        // pass comes from handleEvent calling run().
        if (status == 3)
        {
          scheduleRunnable(this, 0);
        }
      }
      catch (Exception exception)
      {
        String message = RB.getString(this, "DeployerService.ScheduleFailed");
        getLogger().logError(message, exception);
      }
    }
  }

  public void setPollFrequency(long seconds)
  {
    // Non-positive values are clamped, so 0 or -3 becomes 1 second. The new value takes effect at
    // the next reschedule.
    if (seconds <= 0)
    {
      seconds = 1;
    }
    pollFrequency = seconds;
  }

  public void setTemporaryDirectory(String temporaryDirectory) throws IOException
  {
    // Creates the directory if needed, stores its canonical path and pushes that path to every
    // factory, custom and default alike.
    File file = new File(temporaryDirectory);

    if (!file.exists())
    {
      file.mkdirs();
    }

    this.temporaryDirectory = file.getCanonicalPath();

    Iterator customFactoryIterator = customFactories.iterator();

    while (customFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) customFactoryIterator.next();
      j2eeModuleFactory.setTemporaryDirectory(this.temporaryDirectory);
    }

    Iterator defaultFactoryIterator = defaultFactories.iterator();

    while (defaultFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) defaultFactoryIterator.next();
      j2eeModuleFactory.setTemporaryDirectory(this.temporaryDirectory);
    }
  }

  public void setUrl(String urlString) throws DeploymentException
  {
    // Deploy right away once the service is up; otherwise queue the URL
    // for deployment at server startup, silently skipping malformed ones.
    if (getStatus() != 0)
    {
      try
      {
        deploy(new URL(urlString));
      }
      catch (IOException ioException)
      {
        getLogger().logError(ioException);
        // IOException here also covers a malformed URL string while the service is running, which
        // is reported rather than skipped.
        throw new DeploymentException(ioException);
      }
    }
    else
    {
      try
      {
        synchronized (persistentURLs)
        {
          // The URL is normalized when queued, so later equals checks against deployment keys and
          // descriptor entries line up.
          persistentURLs.add(fixURLUtility(new URL(urlString)));
        }
      }
      catch (MalformedURLException e)
      {
      }
    }
  }

  public void setFile(String fileString) throws DeploymentException
  {
    // Same flow as setUrl, but for a file path. The queued path goes through the String form of
    // fixURLUtility, which expands variables and canonicalizes; its unchecked exceptions escape
    // instead of being skipped.
    if (getStatus() != 0)
    {
      try
      {
        deploy(new File(fileString).toURL());
      }
      catch (IOException ioException)
      {
        getLogger().logError(ioException);
        throw new DeploymentException(ioException);
      }
    }
    else
    {
      synchronized (persistentURLs)
      {
        persistentURLs.add(fixURLUtility(fileString));
      }
    }
  }

  public void setPersistXML(boolean persistXML)
  {
    // Stored and pushed to every current factory. The same pattern applies to setValidateXML
    // below.
    this.persistXML = persistXML;
    Iterator customFactoryIterator = customFactories.iterator();
    while (customFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) customFactoryIterator.next();
      j2eeModuleFactory.setPersistXML(persistXML);
    }
    Iterator defaultFactoryIterator = defaultFactories.iterator();
    while (defaultFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) defaultFactoryIterator.next();
      j2eeModuleFactory.setPersistXML(persistXML);
    }
  }

  public void setValidateXML(boolean validateXML)
  {
    this.validateXML = validateXML;
    Iterator customFactoryIterator = customFactories.iterator();
    while (customFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) customFactoryIterator.next();
      j2eeModuleFactory.setValidateXML(validateXML);
    }
    Iterator defaultFactoryIterator = defaultFactories.iterator();
    while (defaultFactoryIterator.hasNext())
    {
      J2EEModuleFactory j2eeModuleFactory = (J2EEModuleFactory) defaultFactoryIterator.next();
      j2eeModuleFactory.setValidateXML(validateXML);
    }
  }

  public void start() throws Exception
  {
    super.start();

    try
    {
      // Registers this service as an event listener, with a null handback, on the named MBean. If
      // registration fails it is only logged: handleEvent then never fires, so queued URLs are not
      // deployed through that path.
      ObjectName objectName = new ObjectName(":service=JRunServiceDeployer");
      Object[] params = { this, null };
      String[] types = { "solberel.kernel.ServerEventListener", "java.lang.Object" };

      invokeMethod(objectName, "addEventListener", params, types);
    }
    catch (Exception exception)
    {
      String message = RB.getString(this, "DeployerService.RegisterFailed");
      getLogger().logError(message, exception);
    }
    status = 3;
  }

  public void stop() throws Exception
  {
    // Stops every module but keeps the entries, so isDeployed still reports them. If one stop
    // throws, the remaining modules are skipped.
    synchronized (deployments)
    {
      Iterator valueIterator = deployments.values().iterator();
      while (valueIterator.hasNext())
      {
        WatchedDeployment deployment = (WatchedDeployment) valueIterator.next();
        Iterator moduleIterator = deployment.getJ2EEModules();
        if (moduleIterator != null)
        {
          while (moduleIterator.hasNext())
          {
            J2EEModule module = (J2EEModule) moduleIterator.next();
            module.stop();
          }
        }
      }
    }
    super.stop();
    status = 5;
  }

  /**
   * For a module A whose EJBs are referenced by B, the order is: undeploy B, undeploy A, install a
   * fresh server class loader, deploy A, deploy B. Any failure propagates and leaves the later
   * steps undone.
   */
  public void redeploy(URL url) throws DeploymentException, RemoteException
  {
    url = fixURLUtility(url);
    boolean bUrlIsAlreadyUndeployed = false;
    // An unknown URL fails here before anything is torn down.
    WatchedDeployment watchedDeployment = (WatchedDeployment) deployments.get(url);

    if (watchedDeployment == null)
    {
      throw new DeploymentException(RB.getString(this, "DeployerService.NoSuchURL", url.toString()));
    }

    Collection dependents = getDependents(watchedDeployment);

    if (dependents != null)
    {
      for (Iterator dependentIterator = dependents.iterator(); dependentIterator.hasNext();)
      {
        watchedDeployment = (WatchedDeployment) dependentIterator.next();
        URL dependentUrl = watchedDeployment.getURL();
        // Dependents go down first, while the EJBs they reference still exist.
        this.undeploy(dependentUrl);

        // When the URL refers to its own EJBs it shows up among its dependents. The flag prevents
        // a second undeploy, which would fail with NoSuchURL.
        if (dependentUrl.sameFile(url))
        {
          bUrlIsAlreadyUndeployed = true;
        }
      }
    }
    if (!bUrlIsAlreadyUndeployed)
    {
      this.undeploy(url);
    }

    if (dependents != null)
    {
      // getDependents never returns null, so every redeploy replaces the server class loader
      // before the module is deployed again.
      serverClassLoader = serverClassLoader.create();
    }
    // The module first, then the deployments that need it
    this.deploy(url);

    if (dependents != null)
    {
      for (Iterator dependentIterator = dependents.iterator(); dependentIterator.hasNext();)
      {
        watchedDeployment = (WatchedDeployment) dependentIterator.next();
        URL dependentUrl = watchedDeployment.getURL();

        // The redeployed URL is skipped because it was already deployed above.
        if (!dependentUrl.sameFile(url))
        {
          this.deploy(dependentUrl);
        }
      }
    }
  }

  /**
   * Normalizes the URL, tears down its entry and removes the entry from the map. Errors other than
   * DeploymentException are logged and wrapped with the URL.
   */
  public void undeploy(URL url) throws DeploymentException, RemoteException
  {
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();

    try
    {
      Thread.currentThread().setContextClassLoader(serverClassLoader);
      url = fixURLUtility(url);

      synchronized (deployments)
      {
        WatchedDeployment watchedDeployment = (WatchedDeployment) deployments.get(url);

        if (watchedDeployment == null)
        {
          String message = RB.getString(this, "DeployerService.NoSuchURL", url.toString());
          throw new DeploymentException(message);
        }

        try
        {
          undeploy(watchedDeployment);
        }
        finally
        {
          // The entry is removed even if teardown throws, so a failed undeploy cannot be retried
          // through this URL.
          deployments.remove(url);
        }
      }
    }
    catch (DeploymentException de)
    {
      throw de;
    }
    catch (Exception exception)
    {
      String message = RB.getString(this, "DeployerService.UndeployFailed", url.toString());
      getLogger().logError(message, exception);
      throw new DeploymentException(message, exception);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }
  }

  private void undeploy(WatchedDeployment watchedDeployment) throws DeploymentException
  {
    // Stops and destroys each module and carries on past failures, so one bad module does not keep
    // the others running.
    Iterator iterator = watchedDeployment.getJ2EEModules();
    boolean failure = false;

    if (iterator != null)
    {
      String message = RB.getString(this, "DeployerService.Undeploying", watchedDeployment);
      getLogger().logInfo(message);
      while (iterator.hasNext())
      {
        try
        {
          J2EEModule j2eeModule = (J2EEModule) iterator.next();
          j2eeModule.stop();
          j2eeModule.destroy();
        }
        catch (Exception exception)
        {
          failure = true;
          message = RB.getString(this, "DeployerService.UndeployFailed", watchedDeployment.getURL());
          getLogger().logError(message, exception);
        }
      }
    }

    // Factory resources and the temp copy are cleared only when every module went down cleanly.
    // After a failure the temp copy stays on disk.
    if (!failure)
    {
      J2EEModuleFactory factory = watchedDeployment.getFactory();
      URL url = watchedDeployment.getURL();

      if (factory != null && url != null)
      {
        // Resources are cached under both the original URL and the temp copy's URL, so each one is
        // cleared.
        factory.clearResources(url);
      }

      File tempFile = watchedDeployment.getTempFile();

      if (factory != null && tempFile != null)
      {
        try
        {
          factory.clearResources(tempFile.toURL());
        }
        catch (MalformedURLException me)
        {
          getLogger().logError(me);
        }
        tempFile.delete();
      }
    }
  }

  /**
   * Tears down every entry whose source no longer exists. Teardown failures are swallowed and the
   * entry is removed anyway.
   */
  private void undeployRemoved() throws Exception
  {
    ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
    try
    {
      Thread.currentThread().setContextClassLoader(serverClassLoader);
      synchronized (deployments)
      {
        Iterator iterator = deployments.values().iterator();

        while (iterator.hasNext())
        {
          WatchedDeployment watchedDeployment = (WatchedDeployment) iterator.next();

          if (!watchedDeployment.exists())
          {
            try
            {
              undeploy(watchedDeployment);
            }
            catch (DeploymentException e)
            {
              // Failed to undeploy
            }
            // Removing through the iterator is what lets the map shrink during iteration without a
            // ConcurrentModificationException.
            iterator.remove();
          }
        }
      }
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(origClassLoader);
    }
  }

  /**
   * Deploys the URL, then records it in the descriptor unless it sits directly in a watched
   * directory or is already listed. A DeploymentException from deploy propagates, and nothing is
   * persisted in that case.
   */
  public void deployPersistentURL(URL url) throws DeploymentException
  {
    // Trigger the deploy
    try
    {
      deploy(url);
    }
    catch (RemoteException remoteException)
    {
      remoteException.printStackTrace();
    }
    // deploy() normalizes only its own copy, so the comparisons below need the normalized form
    // here as well.
    url = fixURLUtility(url);

    // If this URL is in the watched deployment directory, we don't want
    // to save a persistent url entry for it, just let it get picked up
    // when the deploy directory is polled.
    if (this.inWatchedDirectory(url))
    {
      return;
    }

    try
    {
      Iterator i;
      synchronized (persistentURLs)
      {
        for (i = persistentURLs.iterator(); i.hasNext();)
        {
          URL oneURL = (URL) i.next();
          // Already persisted
          if (oneURL.equals(url))
          {
            return;
          }
        }
      }

      // Tell the server persistence to add to the deployer service an attribute for this
      JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
      ServiceMetaData deployService = serverMetaData.getServiceByName("DeployerService");
      new AttributeMetaData(deployService, "url", null, url.toString());
      // The descriptor is written before the in-memory list is updated, so a MetaDataException
      // leaves the list unchanged.
      serverMetaData.exportDocument();
      // Add the new url in
      synchronized (persistentURLs)
      {
        persistentURLs.add(url);
      }
    }
    catch (MetaDataException e)
    {
      throw new DeploymentException(e);
    }

  }

  /**
   * Removes the URL from the queue and undeploys it. A DeploymentException from undeploy, such as
   * an unknown URL, propagates before the descriptor is touched; otherwise the first file or url
   * attribute that normalizes to this URL is deleted.
   */
  public void undeployPersistentURL(URL url) throws DeploymentException
  {
    url = this.fixURLUtility(url);
    // Remove it from the persistent list
    synchronized (persistentURLs)
    {
      persistentURLs.remove(url);
    }

    // Undeploy it
    try
    {
      undeploy(url);
    }
    catch (RemoteException remoteException)
    {
      remoteException.printStackTrace();
    }

    try
    {
      // Find the persistent entry for it, and remove it
      JRunServerMetaData serverMetaData = new JRunServerMetaData(serverDescriptorFile);
      ServiceMetaData serviceMetaData = serverMetaData.getServiceByName("DeployerService");
      Iterator iterator = serviceMetaData.getAttributes();
      while (iterator.hasNext())
      {
        AttributeMetaData attr = (AttributeMetaData) iterator.next();
        if (attr.getName().equals("file"))
        {
          String fileString = attr.getText();
          // File attributes hold paths, so they go through the String form of normalization to be
          // comparable with url.
          URL attrURL = fixURLUtility(fileString);
          if (attrURL.equals(url))
          {
            attr.remove();
            serverMetaData.exportDocument();
            break;
          }
        }
        else if (attr.getName().equals("url"))
        {
          URL attrURL = fixURLUtility(new URL(attr.getText()));
          if (attrURL.equals(url))
          {
            attr.remove();
            serverMetaData.exportDocument();
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure here is wrapped, including a url attribute that cannot be parsed and stops the
      // scan.
      throw new DeploymentException(e);
    }
  }

  /**
   * Returns true only when url equals the normalized URL of a direct child of a watched directory.
   * Nested entries do not count, and unlike polling, DeployDirectoryFilter is not applied.
   */
  public boolean inWatchedDirectory(URL url)
  {
    Iterator i;
    synchronized (watchedDirectories)
    {
      i = new ArrayList(watchedDirectories).iterator();
    }
    while (i.hasNext())
    {
      File dir = (File) i.next();

      File[] files = dir.listFiles();
      if (files == null)
      {
        continue;
      }
      for (int x = 0; x < files.length; x++)
      {
        File watchedFile = files[x];

        try
        {
          if (fixURLUtility(watchedFile.toURL()).equals(url))
          {
            return true;
          }
        }
        catch (Exception ignore)
        {
        }
      }
    }
    return false;
  }

  /**
   * Expands system-property variables, turns backslashes into slashes and returns the canonical
   * file URL. For example, C:\apps\my.ear becomes C:/apps/my.ear before canonicalization. Failures
   * become unchecked exceptions.
   */
  private URL fixURLUtility(String filename)
  {
    try
    {
      filename = PropertiesUtil.expandDynamicVariables(filename, null, System.getProperties());
      filename = filename.replace('\\', '/');
      File file = new File(filename).getCanonicalFile();
      return file.toURL();
    }
    catch (MalformedURLException mue)
    {
      throw new MalformedDeploymentURLException(this, mue, mue.getMessage());
    }
    catch (IOException ioe)
    {
      throw new UnresolvedDeploymentPathException(this, ioe, ioe.getMessage());
    }
  }

  /**
   * A file URL is resolved like a path, so an existing directory yields a URL ending in a slash.
   * Other protocols get only variable expansion and slash replacement on the whole string. Any
   * failure returns the input unchanged, so this method never throws.
   */
  private URL fixURLUtility(URL url)
  {
    try
    {
      String filename;
      String urlStr;

      if (url.getProtocol().equals("file"))
      {
        filename = url.getFile();
        filename = PropertiesUtil.expandDynamicVariables(filename, null, System.getProperties());
        filename = filename.replace('\\', '/');
        File file = new File(filename).getCanonicalFile();
        return file.toURL();
      }
      else
      {
        urlStr = url.toString();
        urlStr = PropertiesUtil.expandDynamicVariables(urlStr, null, System.getProperties());
        urlStr = urlStr.replace('\\', '/');

        return new URL(urlStr);
      }
    }
    catch (Exception e)
    {
      return url;

    }
  }
}
