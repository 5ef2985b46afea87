package jrun.servlet.security;

public class JSecurityCheckFilter extends SecurityFilter {
    public JSecurityCheckFilter(WebAppSecurityService security) { }
    public JSecurityCheckFilter() {}
}
