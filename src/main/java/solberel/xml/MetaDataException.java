package solberel.xml;

public class MetaDataException extends Exception {
    public Throwable getRootCause() { throw new UnsupportedOperationException("skeleton"); }
}
