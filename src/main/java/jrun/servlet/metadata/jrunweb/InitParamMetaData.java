package jrun.servlet.metadata.jrunweb;

import java.util.Iterator;
import java.util.Properties;

public class InitParamMetaData {
    public static Properties convert(Iterator initParams) { throw new UnsupportedOperationException("skeleton"); }
    public InitParamMetaData() {}
}
