package jrun.servlet;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import jrun.servlet.metadata.FilterMetaData;
import solberel.logger.Logger;

public class FilterObject {
    public FilterObject(ServletContext context, Filter filter, FilterMetaData metaData, Logger logger) { }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public String getFilterName() { throw new UnsupportedOperationException("skeleton"); }
    public Filter getFilter() { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() { throw new UnsupportedOperationException("skeleton"); }
    public FilterObject() {}
}
