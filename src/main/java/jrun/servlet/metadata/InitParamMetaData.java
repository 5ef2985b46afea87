package jrun.servlet.metadata;

public class InitParamMetaData {
    public InitParamMetaData(String name, String value) { }
    public String getParamName() { throw new UnsupportedOperationException("skeleton"); }
    public String getParamValue() { throw new UnsupportedOperationException("skeleton"); }
    public InitParamMetaData() {}
}
