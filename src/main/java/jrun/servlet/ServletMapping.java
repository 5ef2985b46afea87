package jrun.servlet;

/**
 * A url-pattern to servlet mapping. The path is split into a prefix and an
 * extension: exact "/a/b" (prefix "/a/b"), "/x/*" (prefix "/x"), "*.ext"
 * (extension ".ext"), JRun's "/x/*.ext" (prefix "/x/", extension ".ext")
 * and "*.ext/*" (extension ".ext/*").
 */
public class ServletMapping {
    private String path;
    private String prefix;
    private String extension;
    private String host;
    private String name;
    private String target;
    private boolean servlet;
    private boolean isDefault;

    public void setPath(String path) {
        this.path = path;
        int star = path.indexOf('*');
        if (star < 0) {
            prefix = path;
            extension = "";
        } else {
            prefix = path.substring(0, star);
            extension = path.substring(star + 1);
            if (extension.length() == 0 && prefix.endsWith("/"))
                prefix = prefix.substring(0, prefix.length() - 1);
        }
        // a leading "/my.host/" segment names a virtual host
        host = null;
        int slash = path.indexOf('/', 1);
        if (path.startsWith("/") && slash > 0) {
            String first = path.substring(1, slash);
            if (first.indexOf('.') > 0 || first.indexOf(':') > 0)
                host = first;
        }
    }

    public String getPath() { return path; }
    public String getHost() { return host; }
    public String getPrefix() { return prefix; }
    public String getExtension() { return extension; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setTarget(String target) { this.target = target; }
    public String getTarget() { return target; }
    public void setServlet(boolean isServlet) { this.servlet = isServlet; }
    public boolean isServlet() { return servlet; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isDefault() { return isDefault; }

    /** The line the web server connector receives for this mapping. */
    public String toString() { return path; }
}
