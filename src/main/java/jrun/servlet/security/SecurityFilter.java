package jrun.servlet.security;

import javax.servlet.Filter;

public abstract class SecurityFilter implements Filter {
    public String getMapping() { throw new UnsupportedOperationException("skeleton"); }
    public SecurityFilter() {}
    public void init(javax.servlet.FilterConfig p0) throws javax.servlet.ServletException { throw new UnsupportedOperationException("skeleton"); }
    public void destroy() { throw new UnsupportedOperationException("skeleton"); }
    public void doFilter(javax.servlet.ServletRequest p0, javax.servlet.ServletResponse p1, javax.servlet.FilterChain p2) throws java.io.IOException, javax.servlet.ServletException { throw new UnsupportedOperationException("skeleton"); }
}
