package jrun.servlet.security;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

/**
 * A filter that enforces the security of a web application at the URL pattern it is mapped to.
 */
public abstract class SecurityFilter implements Filter {
    private final String mapping;
    protected final WebAppSecurityService security;

    protected SecurityFilter(String mapping, WebAppSecurityService security) {
        this.mapping = mapping;
        this.security = security;
    }

    public String getMapping() {
        return mapping;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }
}
