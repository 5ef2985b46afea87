package solberel.kernel.metadata;

public class AttributeMetaData {
    public AttributeMetaData(ServiceMetaData parent, String name, String p3, String text) { }
    public String getName() { throw new UnsupportedOperationException("skeleton"); }
    public String getText() { throw new UnsupportedOperationException("skeleton"); }
    public void remove() { throw new UnsupportedOperationException("skeleton"); }
    public AttributeMetaData() {}
}
