/*
 * A checked exception whose getRootCause returns its cause, or the exception itself when there is
 * none.
 */
package solberel.xml;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable rootCause) { super(message, rootCause); }
    public Throwable getRootCause() { return getCause() != null ? getCause() : this; }
}
