package jrun.servlet.metadata;

public class ServletMappingMetaData {
    public String getServletName() { throw new UnsupportedOperationException("skeleton"); }
    public String getURLPattern() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isDefault() { throw new UnsupportedOperationException("skeleton"); }
    public ServletMappingMetaData() {}
}
