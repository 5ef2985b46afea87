package jrun.servlet;

public class WebAppMapping {
    public WebAppMapping() { }
    public void setPath(String path) { throw new UnsupportedOperationException("skeleton"); }
    public void setTarget(String target) { throw new UnsupportedOperationException("skeleton"); }
    public void setWebApplication(WebApplication webapp) { throw new UnsupportedOperationException("skeleton"); }
}
