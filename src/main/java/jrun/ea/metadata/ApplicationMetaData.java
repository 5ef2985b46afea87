/*
 * Holds what importXML reads from an application descriptor: the display-name, which defaults to
 * "application" when it is missing or empty, and one ModuleMetaData per module element, in
 * document order. Each module keeps the text of its connector, ejb, java and alt-dd children. When
 * a web child exists, the module also keeps that child's web-uri and context-root. The companion
 * application descriptor object is only stored through its setter and is never parsed here.
 */
package jrun.ea.metadata;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import solberel.util.XMLReader;

/** An EAR's META-INF/application.xml. */
public class ApplicationMetaData {
    private String displayName;
    private final List modules = new ArrayList();
    private JRunApplicationMetaData jrunMetaData;

    public void importXML(URL url) throws Exception {
        Element root = XMLReader.parse(url);
        displayName = XMLReader.text(root, "display-name");
        if (displayName == null || displayName.length() == 0)
            displayName = "application";
        // The list is never cleared, so a second importXML call appends to the modules already
        // read.
        for (Iterator i = XMLReader.children(root, "module").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            ModuleMetaData m = new ModuleMetaData();
            m.connector = XMLReader.text(e, "connector");
            m.ejb = XMLReader.text(e, "ejb");
            m.java = XMLReader.text(e, "java");
            m.altDD = XMLReader.text(e, "alt-dd");
            Element web = XMLReader.child(e, "web");
            if (web != null) {
                m.web = new WebMetaData();
                m.web.webURI = XMLReader.text(web, "web-uri");
                m.web.contextRoot = XMLReader.text(web, "context-root");
            }
            modules.add(m);
        }
    }

    public String getDisplayName() { return displayName; }
    public Iterator getModules() { return modules.iterator(); }
    public JRunApplicationMetaData getJRunApplicationMetaData() { return jrunMetaData; }
    public void setJRunApplicationMetaData(JRunApplicationMetaData jmd) { jrunMetaData = jmd; }
}
