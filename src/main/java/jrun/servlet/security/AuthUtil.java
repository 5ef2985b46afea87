package jrun.servlet.security;

import javax.servlet.http.HttpSession;

public class AuthUtil {
    public static void saveState(HttpSession session, Object state) { throw new UnsupportedOperationException("skeleton"); }
    public AuthUtil() {}
}
