package jrun.servlet.metadata;

public class ListenerMetaData {
    public String getListenerClass() { throw new UnsupportedOperationException("skeleton"); }
    public ListenerMetaData() {}
}
