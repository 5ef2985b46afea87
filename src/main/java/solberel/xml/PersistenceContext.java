/*
 * A single save operation that reports failure as MetaDataException.
 */
package solberel.xml;

public interface PersistenceContext {
    void persist() throws MetaDataException;
}
