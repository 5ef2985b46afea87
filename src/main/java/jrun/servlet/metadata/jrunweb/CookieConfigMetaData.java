/*
 * Holds the session cookie settings from a cookie-config element. JRunWebAppMetaData.importXML
 * fills the package-access fields, and each field stays null when its element is absent.
 */
package jrun.servlet.metadata.jrunweb;

public class CookieConfigMetaData {
    Boolean active;
    Integer cookieMaxAge;
    Boolean cookieSecure;
    String cookieDomain;
    String cookieComment;
    String cookiePath;
    String cookieName;

    public Boolean getActive() { return active; }
    public Integer getCookieMaxAge() { return cookieMaxAge; }
    public Boolean getCookieSecure() { return cookieSecure; }
    public String getCookieDomain() { return cookieDomain; }
    public String getCookieComment() { return cookieComment; }
    public String getCookiePath() { return cookiePath; }
    public String getCookieName() { return cookieName; }
}
