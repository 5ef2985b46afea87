package jrun.ea.metadata;

public class WebMetaData {
    public String getWebURI() { throw new UnsupportedOperationException("skeleton"); }
    public String getContextRoot() { throw new UnsupportedOperationException("skeleton"); }
    public WebMetaData() {}
}
