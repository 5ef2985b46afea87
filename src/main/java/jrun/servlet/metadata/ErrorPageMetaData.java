/*
 * The location of one error-page, which WebAppMetaData keys by error code or exception type.
 */
package jrun.servlet.metadata;

public class ErrorPageMetaData {
    String location;

    public String getLocation() { return location; }
}
