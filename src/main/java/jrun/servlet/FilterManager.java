/*
 * Builds and caches servlet filter chains for one web application from its security filters and
 * its declared filter mappings. Initialization registers each security filter first and then loads
 * each declared filter, appending one mapping per entry to a single ordered list whose count
 * becomes the manager's size. For every request the mappings are tested in that order, the matches
 * are recorded as a bit mask, and a chain for that exact mask is reused or built and wrapped
 * around the target servlet. Reloading destroys the filter instances and repeats initialization
 * with a new class loader.
 */
package jrun.servlet;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jrun.servlet.metadata.FilterMappingMetaData;
import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.security.SecurityFilter;
import jrun.servlet.security.WebAppSecurity;

import solberel.logger.Logger;
import solberel.util.RB;

public class FilterManager 
{
    protected Logger logger;
    protected ClassLoader loader;
    protected ServletContext context;
    protected WebAppMetaData webAppMetaData;
    protected WebAppSecurity appSecurity;
    /**
     * Filter name to loaded FilterObject, so several mappings that name the same filter share one
     * instance and destroy visits each instance once.
     */
    protected Hashtable filterObjects;
    /**
     * Ordered FilterMapping list; an element's index is its bit position in the request masks and
     * also its position in any chain built from them.
     */
    protected Vector filterMappings;
    protected int count = 0;
    /**
     * Above this many mappings a request's matches no longer fit in one long, so a BitSet is used
     * instead.
     */
    public static final int MASK_BUCKET_SIZE = (Long.SIZE);
    /**
     * Cache of chains already built, one per distinct combination of matching mappings.
     */
    protected Vector filterChains;
    
    protected FilterManager(ServletContext context, Logger logger, ClassLoader loader)
    {
        this.context = context;
        this.logger = logger;
        this.loader = loader;
    }
    
    /**
     * Returns null both when metadata is null and when initialization produced no mappings, so
     * callers can skip filtering entirely.
     */
    public static FilterManager create(ServletContext context, WebAppMetaData metadata,
            WebAppSecurity appSecurity, Logger logger, ClassLoader loader)
    {
        FilterManager fm = null;
        
        if (metadata != null) {
            fm = new FilterManager(context, logger, loader);
            fm.init(metadata, appSecurity);
            if (fm.count() == 0) {
                fm = null;
            }
            
        }
        return(fm);
    }
    
    public int count() 
    {
        return(count);
    }
    
    /**
     * Security filters are registered before the declared mappings, which puts them at the lowest
     * indices and so ahead of every declared filter in each chain.
     */
    protected void init(WebAppMetaData metadata, WebAppSecurity appSecurity) 
    {
        this.webAppMetaData = metadata;
        this.appSecurity = appSecurity;        
        this.filterObjects = new Hashtable();
        this.filterMappings = new Vector();
        this.filterChains = new Vector();
        
        // Security filters arrive already wrapped as FilterObjects, so they are stored directly
        // rather than loaded through the class loader.
        Iterator iterator = appSecurity.getSecurityFilters();
        FilterObject filterObj;
        
        while (iterator.hasNext()) {
            filterObj = (FilterObject)iterator.next();
            filterObjects.put(filterObj.getFilterName(), filterObj);
            String mapping = ((SecurityFilter)filterObj.getFilter()).getMapping();
            // 0 = URL pattern mapping
            int mapType = 0;
            createMapping(mapping, mapType, filterObj);
        }
        iterator = metadata.getFilterMappings();
        
        while (iterator.hasNext()) {
            FilterMappingMetaData mapping = (FilterMappingMetaData)iterator.next();
            String name = mapping.getFilterName();
            FilterMetaData filterMetadata = metadata.getFilter(name);
            if (filterMetadata == null) {
                logger.logWarning(RB.getString(this, "FilterManager.NoFilter", name));
                continue;
            }
            // 1 = servlet name mapping, 0 = URL pattern mapping
            int mapType = 1;
            String map = mapping.getServletName();
            // A mapping that gives a servlet name is treated as a name mapping; only when that is
            // null does the URL pattern apply.
            if (mapping.getServletName() == null) {
                mapType = 0;
                map = mapping.getURLPattern();
            }
            String className = filterMetadata.getFilterClass();
            if (className == null) {
                logger.logWarning(RB.getString(this, "FilterManager.NoFilterClass", name));
                continue;
            }
            // A name already present, including one taken by a security filter, reuses that object
            // instead of creating a second instance.
            FilterObject fo = (FilterObject)filterObjects.get(name);
            
            if (fo == null) {
                // not already defined
                fo = loadFilter(name, className, filterMetadata);
            }
            // A null result means loading failed and was logged, so the mapping is dropped.
            if (fo != null) {
                createMapping(map, mapType, fo);
            }            
        }
        // count only covers mappings actually created, so skipped entries leave no gaps in the
        // index space.
        this.count = filterMappings.size();
    }
    
    protected void createMapping(String map, int mapType, 
            FilterObject fo)
    {
        FilterMapping fm = new FilterMapping(map, mapType, fo);
        filterMappings.addElement(fm);
    
        if (logger.isDebugEnabled()) {
            logger.logDebug(RB.getString(this, "FilterManager.CreatedFilter", fo, map));
        }
    }
    
    /**
     * Instantiates through the class's no-argument constructor and calls init before registering;
     * a non-Filter class or any exception is logged and yields null.
     */
    protected FilterObject loadFilter(String name, String className,
                FilterMetaData filterMetadata) {
        FilterObject fo = null;
        
        try {     
            Filter f = null;
            Object o = loader.loadClass(className).newInstance();
            if (!(o instanceof Filter)) {
                logger.logError(RB.getString(this, "FilterManager.NotFilter", name, className));
            }  else {
                f = (Filter)o;
                fo = new FilterObject(context, f, filterMetadata, logger);
                fo.init();
                filterObjects.put(name,fo);
            }
                      
        } catch (Exception ex) {
            logger.logError(RB.getString(this, "FilterManager.FilterClassError", name), ex);
        }                     
        
        return(fo);
    }
    
    /**
     * Returns the servlet itself when no mapping matches, otherwise a chain initialized with that
     * servlet.
     */
    public Servlet getFilterChain(Servlet servlet, HttpServletRequest request) {
        String path = request.getServletPath();
        String info = request.getPathInfo();
        if (info != null) {
            // Path info is appended so matching sees the full path, e.g. servlet path "/app" with
            // info "/x" gives "/app/x".
            path = path.concat(info);
        }
        String servletName  = null;
        
        // servletName stays null unless the request is a ForwardRequest.
        if (request instanceof ForwardRequest) {
            servletName = ((ForwardRequest)request).getServletName();
        } 
        
        long shortMask = 0;
        BitSet longMask = null;
        
        if (count > MASK_BUCKET_SIZE) {
            longMask = new BitSet(count);
        }

        int numFilters = 0;
        for (int i = 0; i < count; i++) {
            FilterMapping fm = ((FilterMapping)filterMappings.elementAt(i));
            boolean mapit = fm.applyMapping(path, servletName);
            if (mapit) {
                shortMask = setMask(shortMask, longMask, i);
                numFilters++;
            }
        }
        if (numFilters > 0) {
            // see if we already have a chain with this set of filters
            FilterChain chain = null;
            
            // The cache is searched linearly, so a hit needs a chain whose equals accepts this
            // same pair of masks.
            for (int i = 0; i < filterChains.size(); i++) {
                FilterChain fc = (FilterChain)filterChains.elementAt(i);
                if (fc.equals(shortMask, longMask)) {
                    chain = fc;
                    break;
                }
            }
    
            if (chain == null) {
                // need to build our own chain instance
                chain = new FilterChain(shortMask, longMask);
                
                // put the filters in the chain in the correct order
                long bit = 0x01L;
                // Walks indices in ascending order so filters join the chain in mapping order;
                // with matches at indices 0 and 2 the short mask is 5 and the chain gets mapping
                // 0's filter then mapping 2's.
                for (int i = 0; i < count; i++) {
                    boolean  include = false;
        
                    if (longMask != null) {
                        include = longMask.get(i);
                    } else {
                        include = ( (shortMask & bit) != 0 );
                        // bit moves in step with i only on the short-mask path, since the BitSet
                        // path reads index i directly.
                        bit <<= 1;
                    }
                    
                    if (include) {
                        FilterMapping fm = ((FilterMapping)filterMappings.elementAt(i));
                        chain.addFilter(fm.getFilter());
                    } 
                }
                filterChains.addElement(chain);
            }
            // initialize the chain for use
            chain.init(servlet);
            servlet = chain;
        }
        
        return(servlet);
    }
    
    /**
     * Only one mask form is live for a request: if the BitSet exists the long is returned
     * unchanged, otherwise bit index is OR-ed in, e.g. index 3 adds 8.
     */
    protected long setMask(long shortMask, BitSet longMask, int index) {
        if (longMask != null) {
            longMask.set(index);
        } else {
            long n = (0x01L << index);
            shortMask |= n;
        }
        
        return(shortMask);
    }
    
    public void reload(ClassLoader loader) {
        // Existing instances are destroyed before init replaces the filter table, the mapping list
        // and the chain cache with fresh ones.
        destroyFilters();
        logger.logInfo(RB.getString(this, "FilterManager.Reloading"));
        this.loader = loader;
        init(webAppMetaData, appSecurity);
    }

    public void destroy()
    {
        clearChainCache();
        destroyFilters();
    }
    
    /**
     * Drops cached chains without touching the filter instances they reference.
     */
    protected void clearChainCache()
    {
        filterChains.removeAllElements();    
    }
    
    protected void destroyFilters()
    {
        Enumeration enumeration = filterObjects.elements();
        while (enumeration.hasMoreElements()) {
            FilterObject fo = (FilterObject)enumeration.nextElement();
            fo.destroy();                
        }
    }
}
