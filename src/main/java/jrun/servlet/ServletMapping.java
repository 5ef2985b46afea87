package jrun.servlet;

public class ServletMapping {
    public ServletMapping() { }
    public void setPath(String path) { throw new UnsupportedOperationException("skeleton"); }
    public String getPath() { throw new UnsupportedOperationException("skeleton"); }
    public String getHost() { throw new UnsupportedOperationException("skeleton"); }
    public void setName(String name) { throw new UnsupportedOperationException("skeleton"); }
    public String getName() { throw new UnsupportedOperationException("skeleton"); }
    public void setTarget(String target) { throw new UnsupportedOperationException("skeleton"); }
    public String getTarget() { throw new UnsupportedOperationException("skeleton"); }
    public void setServlet(boolean isServlet) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isServlet() { throw new UnsupportedOperationException("skeleton"); }
    public void setDefault(boolean isDefault) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isDefault() { throw new UnsupportedOperationException("skeleton"); }
    public String getPrefix() { throw new UnsupportedOperationException("skeleton"); }
    public String getExtension() { throw new UnsupportedOperationException("skeleton"); }
}
