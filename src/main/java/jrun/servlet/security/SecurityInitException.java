/*
 * A checked exception that carries only a message.
 */
package jrun.servlet.security;

public class SecurityInitException extends Exception {
    public SecurityInitException(String message) { super(message); }
}
