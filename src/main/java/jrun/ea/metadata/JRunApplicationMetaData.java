package jrun.ea.metadata;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import solberel.util.XMLReader;

/** The JRun application descriptor: the EAR-relative URIs of its service elements. */
public class JRunApplicationMetaData {
    private List services;

    public void importXML(URL url) throws Exception {
        services = XMLReader.texts(XMLReader.parse(url), "service");
    }

    public Iterator getServices() { return services.iterator(); }
}
