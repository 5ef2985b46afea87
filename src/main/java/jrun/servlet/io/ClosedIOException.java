/*
 * An IOException subtype that adds no members beyond its type.
 */
package jrun.servlet.io;

import java.io.IOException;

public class ClosedIOException extends IOException {
}
