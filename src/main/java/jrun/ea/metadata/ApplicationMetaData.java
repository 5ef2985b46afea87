package jrun.ea.metadata;

import java.net.URL;
import java.util.Iterator;

public class ApplicationMetaData {
    public ApplicationMetaData() { }
    public String getDisplayName() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getModules() { throw new UnsupportedOperationException("skeleton"); }
    public JRunApplicationMetaData getJRunApplicationMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public void setJRunApplicationMetaData(JRunApplicationMetaData jmd) { throw new UnsupportedOperationException("skeleton"); }
    public void importXML(URL url) throws Exception { throw new UnsupportedOperationException("skeleton"); }
}
