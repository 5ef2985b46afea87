package jrun.servlet.security;

public class StandardSecurityFilter extends SecurityFilter {
    public StandardSecurityFilter(String urlPattern, String resourceName, WebAppSecurityService security) { }
    public StandardSecurityFilter() {}
}
