package jrun.servlet.security;

import java.util.Collection;

/**
 * A web-resource-collection of a security constraint: the roles allowed (null = anyone,
 * empty = nobody), the HTTP methods constrained (null = all) and the transport guarantee.
 */
public class WebResourceCollection {
    private final String resourceName;
    private final Collection roles;
    private final Collection methods;
    private final String transport;

    public WebResourceCollection(String resourceName, Collection roles, Collection methods, String transport) {
        this.resourceName = resourceName;
        this.roles = roles;
        this.methods = methods;
        this.transport = transport;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Collection getRoles() {
        return roles;
    }

    public Collection getMethods() {
        return methods;
    }

    public String getTransport() {
        return transport;
    }
}
