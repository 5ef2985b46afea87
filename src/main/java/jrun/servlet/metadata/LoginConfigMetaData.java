/*
 * Holds one login-config: the auth method and realm through setters, and a form-login-config that
 * WebAppMetaData sets directly and that stays null when none is given.
 */
package jrun.servlet.metadata;

public class LoginConfigMetaData {
    private String authMethod;
    private String realmName;
    FormLoginConfigMetaData formLoginConfig;

    public String getAuthMethod() { return authMethod; }
    public void setAuthMethod(String method) { authMethod = method; }
    public String getRealmName() { return realmName; }
    public void setRealmName(String realm) { realmName = realm; }
    public FormLoginConfigMetaData getFormLoginConfig() { return formLoginConfig; }
}
