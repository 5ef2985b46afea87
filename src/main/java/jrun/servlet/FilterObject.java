package jrun.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import jrun.servlet.metadata.FilterMetaData;
import jrun.servlet.metadata.InitParamMetaData;

import solberel.logger.Logger;

/** A filter instance with its configuration from the filter metadata. */
public class FilterObject implements FilterConfig {
    private final ServletContext context;
    private final Filter filter;
    private final FilterMetaData metaData;
    private final Logger logger;
    private final Hashtable params = new Hashtable();

    public FilterObject(ServletContext context, Filter filter, FilterMetaData metaData, Logger logger) {
        this.context = context;
        this.filter = filter;
        this.metaData = metaData;
        this.logger = logger;
        for (Iterator i = metaData.getInitParams().iterator(); i.hasNext();) {
            InitParamMetaData p = (InitParamMetaData) i.next();
            params.put(p.getParamName(), p.getParamValue());
        }
    }

    public void init() throws Exception {
        filter.init(this);
    }

    public void destroy() {
        try {
            filter.destroy();
        } catch (RuntimeException ex) {
            logger.logError(ex);
        }
    }

    public Filter getFilter() { return filter; }
    public String getFilterName() { return metaData.getFilterName(); }
    public ServletContext getServletContext() { return context; }
    public String getInitParameter(String name) { return (String) params.get(name); }
    public Enumeration getInitParameterNames() { return params.keys(); }
    public String toString() { return getFilterName(); }
}
