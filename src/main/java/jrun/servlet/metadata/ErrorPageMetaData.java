package jrun.servlet.metadata;

public class ErrorPageMetaData {
    public String getLocation() { throw new UnsupportedOperationException("skeleton"); }
    public ErrorPageMetaData() {}
}
