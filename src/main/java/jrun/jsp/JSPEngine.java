/*
 * Manages the JSP pages of one web application. It records tag libraries from a built-in
 * descriptor, from web.xml taglib mappings and from TLDs inside /WEB-INF/lib jars. For each page
 * it keeps a PageState holding dependency info and the live servlet instance, and it turns page
 * paths into loaded, initialised servlets. The constructor gathers tag libraries and prepares the
 * output directory before init() is called, because init() may translate and load load-on-startup
 * pages at once. getServlet obtains the PageState, loads the class through a JSPClassLoader,
 * instantiates it with init parameters saved from web.xml and, when reload is on, replaces it once
 * its class file's timestamp changes. Translation through translateJSP or translateJST destroys
 * the cached instance so the next getServlet reloads it.
 */
package jrun.jsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import jrun.jsp.compiler.JRunTagLibraryInfo;
import jrun.jsp.compiler.JSTTagLibraryInfo;
import jrun.jsp.compiler.TagLibraryException;
import jrun.jsp.runtime.JRunJspPage;
import jrun.jsp.runtime.JSTTag;
import jrun.servlet.JRunServletContext;
import jrun.servlet.WebApplication;
import jrun.servlet.metadata.InitParamMetaData;
import jrun.servlet.metadata.ServletMetaData;
import jrun.servlet.metadata.WebAppMetaData;

import solberel.compiler.JavaCompiler;
import solberel.util.XMLReader;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class JSPEngine
{
    /**
     * URI under which the built-in jsp.tld library is registered in taglibs; getStandardTagLibrary
     * looks it up by this key.
     */
    public static final String JSP_STL_URI = "http://java.sun.com/dtd/jsp_1_2";

    private ServletContext application;

    /**
     * Maps a resolved tag library URI, or the reliable URN of a jar-found TLD, to its
     * TagLibraryInfo. getTagLibraryInfo adds entries lazily, and nothing in this class removes
     * them.
     */
    private Map taglibs = new HashMap();
    /**
     * Maps a taglib URI from web.xml to its taglib-location; WebXMLHandler fills it while the
     * constructor parses web.xml.
     */
    private Map explicitTaglibs = new HashMap();
    /** List<(String)> a list of the URIs of all TLDs that are implicitly
      included via ~/lib/ *.jars */
    private List implicitTaglibs = new ArrayList();

    /**
     * Canonical path of the directory holding generated files, kept without a trailing separator
     * so getBasePath can append one.
     */
    private String outputDir;
    /**
     * Maps a page path to its PageState. Reads go through the synchronized map, while getPageState
     * also locks the map itself so that one page never gets two states.
     */
    private Map pages = Collections.synchronizedMap(new HashMap());
    private JSPTranslator jspTranslator;
    /**
     * Maps a class name to its loaded class, holding only classes assignable to JSTTag; loadClass
     * fills it and getLoadedJSTClass reads it.
     */
    private Map jstClasses = Collections.synchronizedMap(new HashMap());
    private JavaCompiler javaCompiler;
    private CodeSource codeSource;
    private boolean keepGenerated = false;
    /**
     * Shared marker, compared by identity, meaning the page has no source to track and is served
     * from an already compiled class.
     */
    static final PageDependencyInfo PRECOMPILED_PDI =
        new PageDependencyInfo(null, null, null);
    /**
     * When true, getPageState treats each new page as precompiled even when its source exists.
     */
    private boolean translationDisabled = false;
    /**
     * Maps a servlet name to a Hashtable of its init parameters; preloadJSPs fills it and
     * reloadPage hands it to JSPServletConfig.
     */
    private Map allInitParameters = new HashMap();
    private boolean cacheTags = true;
    private WebApplication webApp;
    /**
     * Copied from the WebApplication only when the context is a JRunServletContext; otherwise
     * reload stays off and the 1500 ms interval goes unused.
     */
    private boolean reload = false;
    private long servletCheckInterval = 1500;

    private boolean immediateRelease = false;

    public void setImmediateRelease(boolean on) 
    {
      immediateRelease = on;
    }

    public boolean isImmediateRelease()
    {
      return immediateRelease;
    }

    /**
     * The built-in library is registered first, then the web.xml mappings, then the jar TLDs;
     * after that the output directory is created and the translator and compiler are built.
     */
    JSPEngine(ServletContext application, String webappRoot) 
        throws ServletException
    {
        this.application = application;

        if (application instanceof JRunServletContext)
        {
            webApp = ((JRunServletContext) application).getWebApplication();
            reload = webApp.getReload();
            servletCheckInterval = webApp.getServletCheckInterval();
        }

        initBuiltInTagLibrary();
        findExplicitTaglibs();
        findImplicitTaglibs();

        setOutputDir(
            webappRoot + File.separator + "WEB-INF" + File.separator + "jsp");

        jspTranslator = new JSPTranslator(application, this);

        javaCompiler = new JavaCompiler();
    }


    /**
     * Must run after construction; I/O failures during preloading are wrapped in a
     * ServletException.
     */
    void init() throws ServletException
    {
        try 
        {
            preloadJSPs();            
        }
        catch (IOException ioe) 
        {
            throw new ServletException(ioe);
        }        
    }

    /**
     * Tag files can extract the ServletContext from the JSPEngine
     * to perform resource lookups
     */
    public ServletContext getServletContext()
    {
      return application;
    }


    /**
     * Returns the JavaCompiler used for compiling generated java code.
     */
    public JavaCompiler getJavaCompiler()
    {
      return javaCompiler;
    }


    public void setTranslationDisabled(boolean b)
    {
        translationDisabled = b;
    }

    /**
     * Loads jsp.tld from the thread context class loader and registers it under JSP_STL_URI with
     * prefix "jsp"; a parse failure aborts engine construction.
     */
    void initBuiltInTagLibrary() throws ServletException
    {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();

      InputStream is = 
	  cl.getResourceAsStream("jrun/jsp/tags/jsp.tld");

      try 
      {
        Object tli = new JRunTagLibraryInfo(this, "jsp", JSP_STL_URI, is);
        taglibs.put(JSP_STL_URI, tli);
      } 
      catch (TagLibraryException pe) 
      {
        throw new ServletException(pe);
      }
    }

    public boolean isKeepGenerated()
    {
        return keepGenerated;
    }

    public void setKeepGenerated(boolean keepGenerated)
    {
        this.keepGenerated = keepGenerated;
    }

    public boolean isCacheTags()
    {
        return cacheTags;
    }

    public void setCacheTags(boolean cacheTags)
    {
        this.cacheTags = cacheTags;
    }

    /**
     * Creates the directory when it is absent and throws if mkdirs fails. The stored path is
     * canonical when possible and absolute otherwise, with one trailing separator stripped, so
     * "/app/WEB-INF/jsp/" becomes "/app/WEB-INF/jsp". The CodeSource later given to each
     * JSPClassLoader comes from this directory's URL; on a malformed URL codeSource keeps its
     * earlier value.
     */
    public void setOutputDir(String outputDir)
        throws ServletException
    {
        File outputDirF = new File(outputDir);
        if (!outputDirF.exists() && !outputDirF.mkdirs())
            throw new ServletException(new FileNotFoundException(outputDir));
        try
        {
            this.outputDir = outputDirF.getCanonicalPath();
        }
        catch(IOException ioe)
        {
            this.outputDir = outputDirF.getAbsolutePath();
        }
        if(this.outputDir.charAt(this.outputDir.length() - 1) == File.separatorChar)
            this.outputDir = this.outputDir.substring(0, this.outputDir.length() - 1);
        try
        {
            codeSource = new CodeSource(outputDirF.toURL(), (Certificate[]) null);
        }
        catch(MalformedURLException mue)
        {
        }
    }

    public String[] getJSTSuffixes()
    {
       return new String[] {".jst"}; 
    }

    /**
     * Builds the stem for all generated files of a class: output dir "/w/jsp" and class "p" give
     * "/w/jsp/p", and callers append ".java", ".class", ".dep" and so on.
     */
    public String getBasePath(String className)
    {
        return getOutputDir() + File.separatorChar + className;
    }

    public String getOutputDir()
    {
        return outputDir;
    }

    /**
     * Forgets a page and deletes its generated files, keeping the .java source when keepGenerated
     * is set, and returns at once if no state is recorded. It locks the page's state, so it waits
     * for any getServlet or dumpServlet in progress on the same page.
     */
    public void deletePageState(String pagePathInfo)
    {
        PageState ps = (PageState)pages.get(pagePathInfo);
        if(ps == null)
            return;
        synchronized(ps)
        {
            pages.remove(pagePathInfo);
            String base = getBasePath(ps.className);
            String suffixes[] = {
                ".class", ".dep", ".ct", ".lnt", ".tld"
            };
            for(int i = 0; i < suffixes.length; i++)
                (new File(base + suffixes[i])).delete();

            if(!keepGenerated)
                (new File(base + ".java")).delete();
        }
    }

    /**
     * Returns the cached state, or builds one under the map lock and checks again after locking. A
     * page whose source resource is missing, or any page while translation is disabled, is marked
     * precompiled, but only if its class is found by the context class loader or as a file under
     * outputDir. Otherwise it throws FileNotFoundException and caches nothing. Other pages load
     * dependency info from an existing .dep file.
     */
    public PageState getPageState(String pagePathInfo)
        throws IOException
    {
        PageState ps = (PageState)pages.get(pagePathInfo);
        if(ps == null)
        {
            synchronized(pages)
            {
                if((ps = (PageState)pages.get(pagePathInfo)) == null)
                {
                    ps = new PageState(Utils.getPageClassName(pagePathInfo), pagePathInfo);
                    try
                    {
                        if(translationDisabled || application.getResource(ps.pagePath) == null)
                        {
                            ClassLoader cl = Thread.currentThread().getContextClassLoader();
                            // The class name "a.b.C" becomes the resource name "a/b/C.class".
                            String classResourceName = ps.className.replace('.', '/').concat(".class");
                            if(cl.getResource(classResourceName) == null && !(new File(outputDir, classResourceName)).exists())
                                throw new FileNotFoundException(ps.pagePath);
                            ps.pdi = PRECOMPILED_PDI;
                        }
                    }
                    catch(MalformedURLException mue)
                    {
                        throw new RuntimeException(mue.getMessage());
                    }
                    File f;
                    // Precompiled pages skip the .dep lookup; if loadPDI fails it returns null,
                    // and that null is stored as pdi.
                    if(ps.pdi != PRECOMPILED_PDI && (f = new File(getBasePath(ps.className) + ".dep")).exists())
                        ps.pdi = loadPDI(f);
                    pages.put(pagePathInfo, ps);
                }
            }
        }
        return ps;
    }

    public synchronized TagLibraryInfo getStandardTagLibrary()
    {
        return (TagLibraryInfo)taglibs.get(JSP_STL_URI);
    }

    /**
     * Looks up the library for a taglib directive. URIs of jar-found TLDs serve as keys directly,
     * while others are resolved first. On a cache miss a TLD is parsed from the resolved URI. If
     * that fails but the resolved URI's real path is a directory, it becomes a tag-file library
     * (JSTTagLibraryInfo); otherwise the TagLibraryException propagates and nothing is cached.
     */
    public synchronized TagLibraryInfo getTagLibraryInfo(String uri, String currentPath)
        throws TagLibraryException
    {
        String resolved_uri = uri;
        // If uri refers to in_lib tag library, then don't need to resolve it
        if (!implicitTaglibs.contains(uri))
            resolved_uri = resolveTagLibraryURI(uri, currentPath);       
        
        TagLibraryInfo tli = (TagLibraryInfo)taglibs.get(resolved_uri);
        if(tli == null)
            synchronized(this)
            {
                if((tli = (TagLibraryInfo)taglibs.get(resolved_uri)) == null)
                    try
                    {
                        tli = new JRunTagLibraryInfo(this, null, uri, resolved_uri);
                        taglibs.put(resolved_uri, tli);
                    }
                    catch (TagLibraryException tnfe)
                    {
                        String rp = application.getRealPath(resolved_uri);     
                        if (rp != null && (new File(rp)).isDirectory()) 
                        {
                            tli = new JSTTagLibraryInfo(uri, resolved_uri, this);
                            taglibs.put(resolved_uri, tli);
                        } 
                        else 
                        { 
                            throw tnfe; 
                        }
                    }
            }
        return tli;
    }

    public String resolveTagLibraryURI(String uri, String currentPath)
    {
        String tld_uri = (String)explicitTaglibs.get(uri);
        if(tld_uri == null) {
            tld_uri = uri;
        } else {
            currentPath = "/WEB-INF/web.xml";
        }
        if(tld_uri.startsWith("http://")) {
            return tld_uri;
        }
        if(tld_uri.charAt(0) != '/') {
            tld_uri = Utils.expandURI(currentPath, tld_uri);
        }
        return Utils.canonicalizeURI(tld_uri);
    }

    /**
     * Checks each resource listed under /WEB-INF/lib for TLDs and returns quietly when there is no
     * listing. Runtime exceptions pass through unchanged and others are wrapped in
     * ServletException, so one unreadable archive stops engine construction.
     */
    private void findImplicitTaglibs()
        throws ServletException
    {
        Set resources = application.getResourcePaths("/WEB-INF/lib");
        if (resources == null)
            return;

        Iterator i = resources.iterator();
        while (i.hasNext()) 
        {
            String path = (String)i.next();
            try 
            {
                checkResourceForTaglibs(path);
            } 
            catch (Exception e) 
            {
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else 
                    throw new ServletException(e);
            }
        }
    }

    /**
     * Reads the resource as a jar stream and registers each entry whose name starts with
     * "META-INF" and ends with ".tld", both compared case-insensitively, keyed by the library's
     * reliable URN. Those URNs go into implicitTaglibs so getTagLibraryInfo skips resolving them.
     * A resource that cannot be opened is reported on standard output and skipped.
     */
    private void checkResourceForTaglibs(String res)
        throws IOException, TagLibraryException
    {
        InputStream in = application.getResourceAsStream(res);
        
        // @todo: ASSUMPTION: Support breaks here if classes placed in lib but not archived
        // into a jar file  right now just assuming that the lib will contain jars
        if (in == null) 
        {
           System.out.println("getResourceAsStream(" + res + ") = null -- skipping");
           return;
        }       
        
        ZipEntry nextJarEntry;

        JarInputStream jis = new JarInputStream(in);
        try
        {
            while ((nextJarEntry = jis.getNextJarEntry()) != null) 
            {
                String name = nextJarEntry.getName();
                if (!name.regionMatches(true, 0, "META-INF", 0, 8)  // Match Case insensitive
                    || !name.regionMatches(true, name.length() - 4, ".tld", 0, 4))  
                    continue;

                // The descriptor is parsed from the current entry through a JarEntryInputStream
                // over jis before closeEntry moves past it.
                JRunTagLibraryInfo tli = new JRunTagLibraryInfo(this, "mock_prefix", "mock_uri", new JarEntryInputStream(jis));
                jis.closeEntry();

                implicitTaglibs.add(tli.getReliableURN());                
                taglibs.put(tli.getReliableURN(), tli);
            }
        }
        finally 
        {
            jis.close();
        }
    }

    /**
     * Parses web.xml without validation, with WebXMLHandler acting as both event handler and
     * entity resolver and filling explicitTaglibs. A missing web.xml leaves the map empty.
     * Parser-configuration, SAX and I/O failures are held until the stream is closed, then
     * rethrown as one ServletException.
     */
    private void findExplicitTaglibs()
        throws ServletException
    {
        InputStream webXML = null;
        Exception e = null;
        try 
        {
            webXML = application.getResourceAsStream("/WEB-INF/web.xml");
            if(webXML == null) 
            {
              // A missing web.xml is valid; there are no explicit taglibs then.
              return;
            }
            InputSource in = new InputSource(webXML);

            HandlerBase webXMLHandler = new WebXMLHandler(this);
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            factory.setValidating(false);
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            parser.getParser().setEntityResolver(webXMLHandler);
            parser.parse(in, webXMLHandler);
        } 
        catch (javax.xml.parsers.ParserConfigurationException pce) 
        {
            e = pce;
        } 
        catch (SAXException saxe) 
        {
            e = saxe;
        } 
        catch (IOException ioe) 
        {
            e = ioe;
        } 
        finally
        {
            if (webXML != null)
                try
                {
                    webXML.close();
                }
                catch (IOException ioe) { }
        }
        if (e != null) 
        {
             throw new ServletException("Parsing web.xml failed.", e);
        }
    }

    /**
     * Reads one serialized PageDependencyInfo. On an I/O or ClassNotFoundException failure it
     * deletes the .dep file and returns null. It closes the underlying file stream directly.
     */
    private PageDependencyInfo loadPDI(File file)
    {
        PageDependencyInfo pdi = null;
        FileInputStream in = null;
        ObjectInputStream ois = null;
        Throwable e = null;
        try
        {
            ois = new ObjectInputStream(in = new FileInputStream(file));
            pdi = (PageDependencyInfo)ois.readObject();
        }
        catch(IOException ose)
        {
            e = ose;
        }
        catch(ClassNotFoundException cnfe)
        {
            e = cnfe;
        }
        finally {
        if(in != null)
            try
            {
                in.close();
            }
            catch(IOException ioe) { }
        if(e != null)
            file.delete();
        }
        return pdi;
    }

    /**
     * Runs the library's translator for a tag file. When that reports a translation, the page's
     * cached servlet is destroyed so the next request loads the new class; the translator's result
     * is returned.
     */
    public boolean translateJST(String pagePathInfo, JSTTagLibraryInfo tli)
        throws ServletException, IOException
    {
        boolean translated;
        if(translated = tli.getTranslator().translate(pagePathInfo)) 
        {
            dumpServlet(pagePathInfo);
        }
        return translated;
    }

    public Class loadClass(String pagePathInfo)
        throws ClassNotFoundException
    {
        return loadClass(pagePathInfo, Utils.getPageClassName(pagePathInfo));
    }

    /**
     * Creates a new JSPClassLoader, tied to codeSource, on each call, and remembers classes that
     * are JST tags. On ClassNotFoundException it removes the page's state and generated files
     * before rethrowing, so the next getPageState starts afresh.
     */
    public Class loadClass(String pagePathInfo, String className)
        throws ClassNotFoundException
    {
        Class cls = null;
        try
        {
            ClassLoader cl = new JSPClassLoader(className, this, codeSource);
            cls = cl.loadClass(className);
            if(JSTTag.class.isAssignableFrom(cls))
                jstClasses.put(className, cls);
        }
        catch(ClassNotFoundException cnfe)
        {
            deletePageState(pagePathInfo);
            throw cnfe;
        }
        return cls;
    }

    /**
     * Destroys and clears each live page servlet while holding that page's lock, so no getServlet
     * can swap the instance at the same time; the page states stay in the map.
     */
    public void destroy()
    {
        Iterator iterator = pages.values().iterator();
        while(iterator.hasNext()) 
        {
            PageState ps = (PageState)iterator.next();
            synchronized(ps)
            {
                if(ps.servlet != null)
                {
                    ps.servlet.destroy();
                    ps.servlet = null;
                }
            }
        }
    }

    Class getLoadedJSTClass(String name)
    {
        return (Class)jstClasses.get(name);
    }

    /**
     * Translates a page with false as the second argument and, if a translation took place, drops
     * its cached servlet.
     */
    void translateJSP(String pagePathInfo)
        throws IOException, ServletException
    {
        if(jspTranslator.translate(pagePathInfo, false))
            dumpServlet(pagePathInfo);
    }

    /**
     * Returns the page's servlet while holding the page's lock. Without reload, the first call
     * loads it and later calls reuse it. With reload, a cached servlet is checked at most once per
     * servletCheckInterval and is destroyed and replaced when classTime differs from the recorded
     * time. With an interval of 1500 and the last check at t=10000, a call at t=11000 skips the
     * check and one at t=11600 compares timestamps.
     */
    Servlet getServlet(String name, String pagePathInfo)
        throws IOException, ServletException
    {
        PageState ps = getPageState(pagePathInfo);
        Servlet servlet;

        synchronized (ps)
        {

            if(!reload) 
            {
                if(ps.servlet == null)
                {
                    ps.servlet = loadServlet(name, pagePathInfo);
                }
            }
            else 
            {
                if(ps.servlet != null)
                {
                    long now = System.currentTimeMillis();
                    if(now - ps.lastReloadCheck >= servletCheckInterval)
                    {                    
                        long time = classTime(ps);
                        if(time != ps.classTime)
                        {
                            ps.servlet.destroy();
                            ps.servlet = loadServlet(name, pagePathInfo);
                            ps.classTime = time;
                        }
                        ps.lastReloadCheck = now;
                    }
                }
                else
                {
                    // The timestamp is taken before loading so that later checks compare against
                    // the class that was just loaded.
                    ps.classTime = classTime(ps);
                    ps.servlet = loadServlet(name, pagePathInfo);
                    ps.lastReloadCheck = System.currentTimeMillis();
                }
            }

            servlet = ps.servlet;
        }

        return servlet;
    }

    /** When the page's class file last changed: in the output directory, else in /WEB-INF/classes. */
    private long classTime(PageState ps)
    {
        File f = new File(getBasePath(ps.className) + ".class");
        return f.exists() ? f.lastModified()
            : PageDependencyInfo.lastModified(application, "/WEB-INF/classes/" + ps.className + ".class");
    }

    /**
     * Translates a tag file keyed by its directory: "/tags/x.tag" gives URI "/tags" and "/x.tag"
     * gives ".". Only a directory that resolves to a JSTTagLibraryInfo is translated, and a lookup
     * failure becomes a ServletException.
     */
    void translateJST(String pagePathInfo)
        throws ServletException, IOException
    {
        String uri = pagePathInfo.substring(0, pagePathInfo.lastIndexOf('/'));
        if(uri.equals(""))
            uri = ".";
        try
        {
            TagLibraryInfo tli = getTagLibraryInfo(uri, pagePathInfo);
            if (tli instanceof JSTTagLibraryInfo)
                translateJST(pagePathInfo, (JSTTagLibraryInfo)tli);
        } 
        catch (TagLibraryException tle)
        {
            throw new ServletException(tle);
        }
    }

    /**
     * Destroys and clears the page's cached instance so the next getServlet loads the new class;
     * the PageState itself stays in the map.
     */
    private void dumpServlet(String pagePathInfo)
        throws IOException
    {
        PageState ps = getPageState(pagePathInfo);
        synchronized(ps)
        {
            if(ps.servlet != null)
            {
                ps.servlet.destroy();
                ps.servlet = null;
            }
        }
    }

    /**
     * Writes the page's dependency info to <basePath>.dep, the file getPageState reads back
     * through loadPDI. Closing the object stream also closes the file stream, which is closed on
     * its own only if the object stream was never created.
     */
    void storePDI(PageState ps)
        throws IOException
    {
        FileOutputStream out = null;
        ObjectOutputStream oos = null;
        try
        {
            oos = new ObjectOutputStream(out = new FileOutputStream(getBasePath(ps.className) + ".dep"));
            oos.writeObject(ps.pdi);
        }
        finally
        {
            if(oos != null)
                oos.close();
            else if(out != null)
                out.close();
        }
    }

    /**
     * Runs only inside a JRun WebApplication. For each servlet declared with a jsp-file it saves
     * that servlet's init parameters under its name when there are any. Pages with a
     * load-on-startup value above zero are translated and loaded now. A servlet with no parameters
     * gets no entry, so reloadPage passes null to its config.
     */
    private void preloadJSPs() throws IOException, ServletException
    {
        if (webApp == null)
            return;

        WebAppMetaData metaData = webApp.getWebAppMetaData();
        Iterator iterator = metaData.getServlets();
        while (iterator.hasNext())
        {
            ServletMetaData s = (ServletMetaData)iterator.next();

            //
            // If the servlet is not jsp file then ignore it
            //

            if(s.getJSPFile() == null)
                continue;

            String pagePath = s.getJSPFile();
            String name = s.getServletName();

            Iterator initParams = s.getInitParams();
            
            if (initParams != null)
            {
                //
                // Save the initparams in the internal allInitParameters variable
                // This will get used when calling init on the servlet (see reloadPage())
                //

                Hashtable params = new Hashtable();
                while (initParams.hasNext()) 
                {
                    InitParamMetaData data = (InitParamMetaData)initParams.next();

                    params.put(data.getParamName(), data.getParamValue());
                }
                
                if (params.size() > 0)
                {
                    allInitParameters.put(name, params);
                }
            }
                     
            if(s.getLoadOnStartup() > 0)
            {
                translateJSP(pagePath);
                getServlet(name, pagePath);
            }
        }
    }

    /**
     * Loads the page class, which removes the page state if the class is missing, and turns
     * ClassNotFoundException into a ServletException whose message is the key followed by the page
     * path.
     */
    private Servlet loadServlet(String name, String pagePathInfo)
        throws ServletException
    {
        try
        {
            Class cls = loadClass(pagePathInfo);
            return reloadPage(name, cls);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new ServletException("JSPTranslator.CouldNotLoadClass" + pagePathInfo, cnfe);
        }
    }

    /**
     * Instantiates the page with its no-arg constructor and wraps a SingleThreadModel page in a
     * SingleThreadModelServletPool sized 10. The config carries the servlet name and its saved
     * parameters, and JRunJspPage instances get __init before the standard init. Reflection
     * failures become a ServletException.
     */
    private Servlet reloadPage(String name, Class page_class)
        throws ServletException
    {
        Servlet servlet;
        try
        {
            servlet = (Servlet)page_class.newInstance();
            if(servlet instanceof SingleThreadModel)
                servlet = new SingleThreadModelServletPool(10, servlet, page_class);
        }
        catch(InstantiationException ie)
        {
            throw new ServletException("Translator.InstantiationException", ie);
        }
        catch(IllegalAccessException iae)
        {
            throw new ServletException("Translator.InstantiationException", iae);
        }

        Hashtable initParams = 
          (Hashtable)allInitParameters.get(name);

        JSPServletConfig config = new JSPServletConfig(name, this.application,
            initParams);

        if(servlet instanceof JRunJspPage)
            ((JRunJspPage)servlet).__init(config);

        servlet.init(config);
        return servlet;
    }

    /**
     * SAX handler for web.xml taglib entries. It gathers the text inside taglib-uri and
     * taglib-location, and at each closing taglib tag it stores the pair in explicitTaglibs and
     * resets its buffers.
     */
    static class WebXMLHandler extends XMLReader
    {

        public void startElement(String qname, AttributeList attributes)
            throws SAXException
        {
            // Each start tag resets both flags, so text is gathered only while directly inside one
            // of these two elements.
            got_uri = "taglib-uri".equals(qname);
            got_location = "taglib-location".equals(qname);
        }

        public void characters(char ch[], int start, int length)
            throws SAXException
        {
            // Text may arrive in several chunks, and each is trimmed and appended, so "/my" and
            // "tags" become "/mytags".
            String stuff = (new String(ch, start, length)).trim();
            if(got_uri)
                uri = uri + stuff;
            if(got_location)
                location = location + stuff;
        }

        public void endElement(String qname)
        {
            if(got_uri && "taglib-uri".equals(qname))
                got_uri = false;
            if(got_location && "taglib-location".equals(qname))
                got_location = false;
            if("taglib".equals(qname))
            {
                // A taglib without a location stores an empty string, and a repeated uri replaces
                // the earlier mapping.
                engine.explicitTaglibs.put(uri, location);
                got_uri = false;
                got_location = false;
                uri = "";
                location = "";
            }
        }

        WebXMLHandler(JSPEngine engine)
        {
            this.engine = engine;
            got_uri = false;
            got_location = false;
            uri = "";
            location = "";
        }

        private boolean got_uri;
        private boolean got_location;
        private String uri;
        private String location;
        private final JSPEngine engine;
    }

}
