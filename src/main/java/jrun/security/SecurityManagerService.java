package jrun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.security.auth.login.FailedLoginException;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The server's user store, bound in the server's naming as "JRunSecurityManager".
 * The users file holds one line per user: <code>name=password,role,role</code>.
 */
public class SecurityManagerService extends ServiceAdapter implements JRunSecurityManager {
    public static final String JNDI_NAME = "JRunSecurityManager";
    private String usersFile;
    private final Map passwords = new HashMap();
    private final Map roles = new HashMap();

    public void setUsersFile(String usersFile) {
        this.usersFile = usersFile;
    }

    public void start() throws Exception {
        load();
        new InitialContext().rebind(JNDI_NAME, this);
        super.start();
    }

    public void stop() throws Exception {
        new InitialContext().unbind(JNDI_NAME);
        super.stop();
    }

    private synchronized void load() throws Exception {
        passwords.clear();
        roles.clear();
        if (usersFile == null || !new File(usersFile).isFile()) {
            getLogger().logWarning(RB.getString(this, "SecurityManagerService.NoUsersFile", usersFile));
            return;
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(usersFile);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String user = (String) e.nextElement();
            StringTokenizer st = new StringTokenizer(props.getProperty(user), ",");
            passwords.put(user, st.hasMoreTokens() ? st.nextToken().trim() : "");
            Set set = new HashSet();
            while (st.hasMoreTokens()) {
                set.add(st.nextToken().trim());
            }
            roles.put(user, set);
        }
    }

    public synchronized Object authenticateSecurityContext(Principal principal, String password) throws Exception {
        Object expected = passwords.get(principal.getName());
        if (expected == null || !expected.equals(password)) {
            throw new FailedLoginException(principal.getName());
        }
        return new Context(principal);
    }

    // trusted: the user was authenticated elsewhere (the web server, or an earlier login)
    public Object authenticateSecurityContext(Principal principal) {
        return new Context(principal);
    }

    public SecurityContext getSecurityContext(Object contextId) {
        return (Context) contextId;
    }

    public synchronized boolean isPrincipalInRole(Principal principal, Collection roleNames, Object unused) {
        Set set = principal == null ? null : (Set) roles.get(principal.getName());
        if (set == null) {
            return false;
        }
        for (Iterator i = roleNames.iterator(); i.hasNext();) {
            Object role = i.next();
            if ("*".equals(role) || set.contains(role)) {
                return true;
            }
        }
        return false;
    }

    public void closeSecurityContext(Object contextId) {
    }

    // the context id is the context itself, so closed contexts leave nothing behind
    private static class Context implements SecurityContext, CallerPrincipal {
        private final Principal principal;

        Context(Principal principal) {
            this.principal = principal;
        }

        public CallerPrincipal getCallerPrincipal() {
            return this;
        }

        public Principal getRealPrincipal() {
            return principal;
        }
    }
}
