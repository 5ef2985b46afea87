package jrun.servlet.security;

import java.util.Collection;

public class WebResourceCollection {
    public WebResourceCollection(String resourceName, Collection roles, Collection methods, String transport) { }
    public String getResourceName() { throw new UnsupportedOperationException("skeleton"); }
    public WebResourceCollection() {}
}
