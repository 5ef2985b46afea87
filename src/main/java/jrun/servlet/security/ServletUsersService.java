package jrun.servlet.security;

import solberel.kernel.ServiceAdapter;

/**
 * Holds the one server-wide ServletUsers; the servlet engine hands out the same instance.
 */
public class ServletUsersService extends ServiceAdapter {
    private final ServletUsers servletUsers = new ServletUsers();

    public ServletUsers getServletUsers() {
        return servletUsers;
    }
}
