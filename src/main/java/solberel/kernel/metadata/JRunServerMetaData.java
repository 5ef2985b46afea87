package solberel.kernel.metadata;
import solberel.xml.MetaDataException;

import java.io.File;

public class JRunServerMetaData {
    public JRunServerMetaData(File descriptor) throws MetaDataException { }
    public ServiceMetaData getServiceByName(String name) { throw new UnsupportedOperationException("skeleton"); }
    public void exportDocument() throws MetaDataException { throw new UnsupportedOperationException("skeleton"); }
    public JRunServerMetaData() {}
}
