package jrun.jsp.compiler;

import javax.servlet.jsp.tagext.TagLibraryInfo;
import jrun.jsp.JSPEngine;

public class JSTTagLibraryInfo extends TagLibraryInfo {
    public JSTTagLibraryInfo(String uri, String resolvedUri, JSPEngine engine) { super(null, uri); }
    public JSTTranslatorPlaceholder getTranslator() { throw new UnsupportedOperationException("skeleton"); }
}
