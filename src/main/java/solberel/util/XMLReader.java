package solberel.util;

import org.xml.sax.HandlerBase;

public class XMLReader extends HandlerBase {
    public XMLReader() { }
}
