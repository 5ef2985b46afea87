package solberel.resource;

import java.io.ByteArrayInputStream;

/** A resource read whole into memory; FileServlet writes its bytes at once. */
public class ResourceByteArrayInputStream extends ByteArrayInputStream {
    public ResourceByteArrayInputStream(byte[] content) {
        super(content);
    }

    public byte[] getByteArray() {
        return buf;
    }
}
