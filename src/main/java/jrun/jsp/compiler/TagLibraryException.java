/*
 * Signals a tag library that could not be found or parsed, with cause.
 */
package jrun.jsp.compiler;

public class TagLibraryException extends Exception
{
    public TagLibraryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
