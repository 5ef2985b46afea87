/*
 * Binds one url-pattern to one servlet name. WebAppMetaData creates one instance per pattern, so a
 * servlet-mapping with three url-patterns yields three of these. Each one records whether it came
 * from default-web.xml.
 */
package jrun.servlet.metadata;

public class ServletMappingMetaData {
    private final String servletName;
    private final String urlPattern;
    private final boolean isDefault;

    ServletMappingMetaData(String servletName, String urlPattern, boolean isDefault) {
        this.servletName = servletName;
        this.urlPattern = urlPattern;
        this.isDefault = isDefault;
    }

    public String getServletName() { return servletName; }
    public String getURLPattern() { return urlPattern; }
    /** True for a mapping of SERVER-INF/default-web.xml. */
    public boolean isDefault() { return isDefault; }
}
