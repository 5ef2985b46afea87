/*
 * Holds one filter element of web.xml: its name, its class and its init parameters as
 * InitParamMetaData in document order. WebAppMetaData sets the package-private fields directly and
 * keys each filter by its name.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.List;

public class FilterMetaData {
    String filterName;
    String filterClass;
    List initParams = new ArrayList();

    public String getFilterName() { return filterName; }
    public void setFilterName(String name) { filterName = name; }
    public String getFilterClass() { return filterClass; }
    /** A List of InitParamMetaData. */
    public List getInitParams() { return initParams; }
    public void setInitParams(List initParams) { this.initParams = initParams; }
}
