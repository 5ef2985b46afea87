package jrun.servlet.security;

import javax.servlet.http.HttpSession;

/**
 * Keeps who logged in as a session attribute, so that the login survives with the session
 * (persistence, swapping) even where the server-wide ServletUsers table does not.
 */
public class AuthUtil {
    static final String STATE = "jrun.servlet.security.user";
    static final String TARGET = "jrun.servlet.security.target";

    public static void saveState(HttpSession session, Object state) {
        if (state == null) {
            session.removeAttribute(STATE);
        } else {
            session.setAttribute(STATE, state);
        }
    }

    static String getState(HttpSession session) {
        return (String) session.getAttribute(STATE);
    }
}
