package jrun.servlet.metadata.jrunweb;

public class CookieConfigMetaData {
    public Boolean getActive() { throw new UnsupportedOperationException("skeleton"); }
    public Integer getCookieMaxAge() { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getCookieSecure() { throw new UnsupportedOperationException("skeleton"); }
    public String getCookieDomain() { throw new UnsupportedOperationException("skeleton"); }
    public String getCookieComment() { throw new UnsupportedOperationException("skeleton"); }
    public String getCookiePath() { throw new UnsupportedOperationException("skeleton"); }
    public String getCookieName() { throw new UnsupportedOperationException("skeleton"); }
    public CookieConfigMetaData() {}
}
