package jrun.ea.metadata;

import java.net.URL;
import java.util.Iterator;

public class JRunApplicationMetaData {
    public JRunApplicationMetaData() { }
    public Iterator getServices() { throw new UnsupportedOperationException("skeleton"); }
    public void importXML(URL url) throws Exception { throw new UnsupportedOperationException("skeleton"); }
}
