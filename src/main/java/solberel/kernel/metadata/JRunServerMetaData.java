/*
 * Loads a jrun.xml file into a DOM tree once, answers service lookups from that tree, and writes
 * the tree back to the same file. The loaded document is the shared state: getServices lists only
 * the root's direct <service> children, getServiceByName searches every depth, and exportDocument
 * saves the document as it stands when called. Load and save failures surface as MetaDataException
 * naming the file.
 */
package solberel.kernel.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import solberel.util.XMLReader;
import solberel.xml.MetaDataException;

/** SERVER-INF/jrun.xml: <jrun-server> with nested <service class name> elements holding <attribute name>text</attribute>. */
public class JRunServerMetaData {
    private final File file;
    private final Document document;

    public JRunServerMetaData(File descriptor) throws MetaDataException {
        file = descriptor;
        try {
            javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new XMLReader());
            document = builder.parse(descriptor);
        } catch (Exception e) {
            throw new MetaDataException(descriptor + ": " + e.getMessage(), e);
        }
    }

    public List getServices() {
        return services(document.getDocumentElement());
    }

    public ServiceMetaData getServiceByName(String name) {
        // Returns the first match in document order, including nested services, or null when none
        // matches.
        NodeList all = document.getElementsByTagName("service");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (name.equals(e.getAttribute("name"))) return new ServiceMetaData(e);
        }
        return null;
    }

    // Writes the document back to its file, top-level nodes (comments, DOCTYPE, root) on lines of their own.
    public void exportDocument() throws MetaDataException {
        try {
            StringWriter w = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The transformer's declaration is suppressed for each node and one UTF-8 declaration
            // is written by hand, matching the writer used below.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            for (Node n = document.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof DocumentType) {
                    DocumentType d = (DocumentType) n;
                    // Example: name jrun-server, public id P and system id S give <!DOCTYPE
                    // jrun-server PUBLIC "P" "S">; with only S it is <!DOCTYPE jrun-server SYSTEM
                    // "S">.
                    w.write("<!DOCTYPE " + d.getName() + (d.getPublicId() != null ? " PUBLIC \"" + d.getPublicId() + "\"" : " SYSTEM")
                        + (d.getSystemId() != null ? " \"" + d.getSystemId() + "\"" : "") + ">");
                } else {
                    t.transform(new DOMSource(n), new StreamResult(w));
                }
                w.write("\n");
            }
            // Serializing into a string first means the file is opened, and truncated, only after
            // every node has been transformed without error.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                out.write(w.toString());
            }
        } catch (Exception e) {
            throw new MetaDataException(file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Only elements directly under parent count; text, comments and deeper services are skipped.
     */
    static List services(Element parent) {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "service".equals(n.getNodeName())) list.add(new ServiceMetaData((Element) n));
        }
        return list;
    }
}
