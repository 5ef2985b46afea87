/*
 * Wraps a DOM attribute element of a service entry. It reads the element's name and text, and can
 * add or remove such an element while keeping the surrounding indentation intact.
 */
package solberel.kernel.metadata;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeMetaData {
    private final Element element;

    AttributeMetaData(Element element) { this.element = element; }

    // Appends <attribute name="name">text</attribute> to the service, on a line of its own.
    public AttributeMetaData(ServiceMetaData parent, String name, String description, String text) {
        element = parent.element.getOwnerDocument().createElement("attribute");
        element.setAttribute("name", name);
        element.setTextContent(text);
        Node last = parent.element.getLastChild();
        // If the service ends in whitespace such as "\n  " before its closing tag, a copy plus
        // four spaces ("\n      ") goes before the new element, and the original stays after it as
        // the closing indentation.
        if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().trim().length() == 0) {
            parent.element.insertBefore(element.getOwnerDocument().createTextNode(last.getNodeValue() + "    "), last);
            parent.element.insertBefore(element, last);
        } else {
            parent.element.appendChild(element);
        }
    }

    public String getName() { return element.getAttribute("name"); }
    public String getText() { return element.getTextContent(); }

    /**
     * Also removes the whitespace-only node in front of the element, undoing the indentation the
     * constructor inserted.
     */
    public void remove() {
        Node before = element.getPreviousSibling();
        if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getNodeValue().trim().length() == 0) {
            before.getParentNode().removeChild(before);
        }
        element.getParentNode().removeChild(element);
    }
}
