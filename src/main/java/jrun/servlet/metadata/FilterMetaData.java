package jrun.servlet.metadata;

import java.util.List;

public class FilterMetaData {
    public FilterMetaData() { }
    public String getFilterClass() { throw new UnsupportedOperationException("skeleton"); }
    public void setFilterName(String name) { throw new UnsupportedOperationException("skeleton"); }
    public void setInitParams(List initParams) { throw new UnsupportedOperationException("skeleton"); }
}
