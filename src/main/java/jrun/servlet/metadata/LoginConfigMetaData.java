package jrun.servlet.metadata;

public class LoginConfigMetaData {
    public String getAuthMethod() { throw new UnsupportedOperationException("skeleton"); }
    public void setAuthMethod(String method) { throw new UnsupportedOperationException("skeleton"); }
    public String getRealmName() { throw new UnsupportedOperationException("skeleton"); }
    public void setRealmName(String realm) { throw new UnsupportedOperationException("skeleton"); }
    public FormLoginConfigMetaData getFormLoginConfig() { throw new UnsupportedOperationException("skeleton"); }
    public LoginConfigMetaData() {}
}
