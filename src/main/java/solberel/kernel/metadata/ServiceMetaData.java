/*
 * Wraps a DOM service element, reading its name and class attributes and its attribute children.
 * Child services are listed through JRunServerMetaData, and AttributeMetaData appends directly to
 * element.
 */
package solberel.kernel.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceMetaData {
    final Element element;

    ServiceMetaData(Element element) { this.element = element; }

    /**
     * Like DOM getAttribute, both return "" when the XML attribute is absent.
     */
    public String getName() { return element.getAttribute("name"); }
    public String getClassName() { return element.getAttribute("class"); }
    public List getServices() { return JRunServerMetaData.services(element); }

    // The <attribute> elements in document order.
    public Iterator getAttributes() {
        // Only direct children are scanned, and each call builds fresh wrappers.
        List list = new ArrayList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "attribute".equals(n.getNodeName())) list.add(new AttributeMetaData((Element) n));
        }
        return list.iterator();
    }
}
