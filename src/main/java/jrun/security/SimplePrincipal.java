package jrun.security;

import java.security.Principal;

public class SimplePrincipal implements Principal, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public SimplePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof SimplePrincipal && String.valueOf(name).equals(String.valueOf(((SimplePrincipal) o).name));
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}
