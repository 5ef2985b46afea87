/*
 * Holds one web-resource-collection: its name and the URL patterns and HTTP methods it covers.
 * Code in this package fills the package-access fields.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebResourceCollectionMetaData {
    String webResourceName;
    List urlPatterns = new ArrayList();
    List httpMethods = new ArrayList();

    public String getWebResourceName() { return webResourceName; }
    /** Null when no http-method is given (all methods). */
    public Iterator getHttpMethods() { return httpMethods.isEmpty() ? null : httpMethods.iterator(); }
    /**
     * Returns the live list, so a caller's changes alter this collection.
     */
    public List getUrlPatterns() { return urlPatterns; }
}
