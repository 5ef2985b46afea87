/*
 * Immutable pair of a role name and a role link, both fixed by the constructor and returned
 * unchanged.
 */
package jrun.j2ee.metadata;

public class SecurityRoleRefMetaData {
    private final String roleName;
    private final String roleLink;

    public SecurityRoleRefMetaData(String roleName, String roleLink) {
        this.roleName = roleName;
        this.roleLink = roleLink;
    }

    public String getRoleName() { return roleName; }
    public String getRoleLink() { return roleLink; }
}
