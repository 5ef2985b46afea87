package jrun.servlet.metadata;

import java.util.Iterator;
import java.util.List;

public class WebResourceCollectionMetaData {
    public String getWebResourceName() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getHttpMethods() { throw new UnsupportedOperationException("skeleton"); }
    public List getUrlPatterns() { throw new UnsupportedOperationException("skeleton"); }
    public WebResourceCollectionMetaData() {}
}
