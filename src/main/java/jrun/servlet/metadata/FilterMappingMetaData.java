/*
 * One filter-mapping target: WebAppMetaData sets either servletName or urlPattern and leaves the
 * other one null.
 */
package jrun.servlet.metadata;

public class FilterMappingMetaData {
    String filterName;
    String servletName;
    String urlPattern;

    public String getFilterName() { return filterName; }
    public String getServletName() { return servletName; }
    public String getURLPattern() { return urlPattern; }
}
