package jrun.jsp.compiler;

import java.io.InputStream;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import jrun.jsp.JSPEngine;

public class JRunTagLibraryInfo extends TagLibraryInfo {
    public JRunTagLibraryInfo(JSPEngine engine, String prefix, String uri, InputStream in) throws TagLibraryException { super(prefix, uri); }
    public JRunTagLibraryInfo(JSPEngine engine, String prefix, String uri, String resolvedUri) throws TagLibraryException { super(prefix, uri); }
    public String getReliableURN() { throw new UnsupportedOperationException("skeleton"); }
}
