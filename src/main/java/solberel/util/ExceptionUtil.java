package solberel.util;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;

public class ExceptionUtil {
    // The exception a ServletException or JspException wraps, or null.
    public static Throwable wrappedException(Throwable t) {
        if (t instanceof ServletException) return ((ServletException) t).getRootCause();
        if (t instanceof JspException) return ((JspException) t).getRootCause();
        return null;
    }
}
