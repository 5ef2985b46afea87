/*
 * Pairs a resource path in the web application with the system path it maps to; both start as
 * null.
 */
package jrun.servlet.metadata.jrunweb;

public class VirtualMappingMetaData {
    private String resourcePath;
    private String systemPath;

    public String getResourcePath() { return resourcePath; }
    public void setResourcePath(String path) { resourcePath = path; }
    public String getSystemPath() { return systemPath; }
    public void setSystemPath(String path) { systemPath = path; }
}
