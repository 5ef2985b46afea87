/*
 * Checked exception that carries only a message text, with no cause.
 */
package solberel.kernel;

public class ServiceException extends Exception {
    public ServiceException(String message) { super(message); }
}
