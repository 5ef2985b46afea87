package jrun.servlet.metadata;

public class FilterMappingMetaData {
    public String getFilterName() { throw new UnsupportedOperationException("skeleton"); }
    public String getServletName() { throw new UnsupportedOperationException("skeleton"); }
    public String getURLPattern() { throw new UnsupportedOperationException("skeleton"); }
    public FilterMappingMetaData() {}
}
