package solberel.resource;

import java.io.ByteArrayInputStream;

public class ResourceByteArrayInputStream extends ByteArrayInputStream {
    public byte[] getByteArray() { throw new UnsupportedOperationException("skeleton"); }
    public ResourceByteArrayInputStream() { super(new byte[0]); }
}
