/*
 * The login and error pages of a form-login-config, as set by WebAppMetaData.
 */
package jrun.servlet.metadata;

public class FormLoginConfigMetaData {
    String loginPage;
    String errorPage;

    public String getFormLoginPage() { return loginPage; }
    public String getFormErrorPage() { return errorPage; }
}
