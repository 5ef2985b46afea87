package solberel.util;

/** A descriptor value that cannot be used. */
public class MetaDataException extends Exception {
    public MetaDataException(String message) { super(message); }
}
