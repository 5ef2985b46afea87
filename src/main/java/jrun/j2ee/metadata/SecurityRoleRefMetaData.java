package jrun.j2ee.metadata;

public class SecurityRoleRefMetaData {
    public String getRoleName() { throw new UnsupportedOperationException("skeleton"); }
    public String getRoleLink() { throw new UnsupportedOperationException("skeleton"); }
    public SecurityRoleRefMetaData() {}
}
