package jrun.ea.metadata;

public class ModuleMetaData {
    public String getConnector() { throw new UnsupportedOperationException("skeleton"); }
    public String getEJB() { throw new UnsupportedOperationException("skeleton"); }
    public String getJava() { throw new UnsupportedOperationException("skeleton"); }
    public WebMetaData getWebMetaData() { throw new UnsupportedOperationException("skeleton"); }
    public String getAltDD() { throw new UnsupportedOperationException("skeleton"); }
    public ModuleMetaData() {}
}
