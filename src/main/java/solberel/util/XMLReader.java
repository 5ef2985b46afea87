package solberel.util;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

/**
 * Base of the descriptor readers. DTDs named in a DOCTYPE are never fetched
 * (they would be looked up on java.sun.com); the static helpers read a
 * descriptor into DOM elements.
 */
public class XMLReader extends HandlerBase {

    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    /** Parses the descriptor at url and returns its root element. */
    public static Element parse(URL url) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new XMLReader());
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        InputStream in = connection.getInputStream();
        try {
            return builder.parse(in, url.toString()).getDocumentElement();
        } finally {
            in.close();
        }
    }

    /** The child elements of e called name (any namespace prefix). */
    public static List children(Element e, String name) {
        List list = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n)))
                list.add(n);
        }
        return list;
    }

    public static Element child(Element e, String name) {
        List list = children(e, name);
        return list.isEmpty() ? null : (Element) list.get(0);
    }

    /** Trimmed text of the first child element called name, or null. */
    public static String text(Element e, String name) {
        Element c = e == null ? null : child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /** Trimmed texts of all child elements called name. */
    public static List texts(Element e, String name) {
        List list = new ArrayList();
        List c = children(e, name);
        for (int i = 0; i < c.size(); i++)
            list.add(((Element) c.get(i)).getTextContent().trim());
        return list;
    }

    private static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }
}
