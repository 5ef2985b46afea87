package jrun.security;

import java.security.Principal;

public class SimplePrincipal implements Principal, java.io.Serializable {
    public SimplePrincipal(String name) { }
    public SimplePrincipal() {}
    public java.lang.String getName() { throw new UnsupportedOperationException("skeleton"); }
}
