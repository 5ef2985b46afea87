package jrun.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * The server's in-JVM name space: a tree of contexts on HashMaps. "java:comp" names go to the
 * component context (ENC) of the calling thread's context class loader.
 */
public class NamingContext implements Context {
    static final NamingContext ROOT = new NamingContext("");
    private static final Map encs = new WeakHashMap();
    private final Map bindings = new HashMap();
    private final String path;

    NamingContext(String path) { this.path = path; }

    // A fresh java:comp context (with an empty env) for the components of this class loader.
    public static synchronized NamingContext createEnc(ClassLoader loader) throws NamingException {
        NamingContext comp = new NamingContext("java:comp");
        comp.createSubcontext("env");
        encs.put(loader, comp);
        return comp;
    }

    // Drops the java:comp context of this class loader (its components are gone).
    public static synchronized void removeEnc(ClassLoader loader) {
        encs.remove(loader);
    }

    private static synchronized NamingContext enc() throws NamingException {
        for (ClassLoader l = Thread.currentThread().getContextClassLoader(); l != null; l = l.getParent()) {
            if (encs.containsKey(l)) return (NamingContext) encs.get(l);
        }
        throw new NameNotFoundException("java:comp");
    }

    // Resolves all but the last component; returns { context, lastName }.
    private Object[] parent(String name) throws NamingException {
        if (name.startsWith("java:comp")) return enc().parent(name.substring(9));
        if (name.startsWith("java:")) name = name.substring(5);
        while (name.startsWith("/")) name = name.substring(1);
        int slash = name.indexOf('/');
        if (slash < 0) return new Object[] { this, name };
        Object next = lookup(name.substring(0, slash));
        if (!(next instanceof NamingContext)) throw new NotContextException(name.substring(0, slash));
        return ((NamingContext) next).parent(name.substring(slash + 1));
    }

    public Object lookup(String name) throws NamingException {
        Object[] p = parent(name);
        NamingContext ctx = (NamingContext) p[0];
        String last = (String) p[1];
        if (last.length() == 0) return ctx;
        synchronized (ctx.bindings) {
            if (!ctx.bindings.containsKey(last)) throw new NameNotFoundException(name);
            return ctx.bindings.get(last);
        }
    }

    public void bind(String name, Object obj) throws NamingException {
        Object[] p = parent(name);
        Map map = ((NamingContext) p[0]).bindings;
        synchronized (map) {
            if (map.containsKey(p[1])) throw new NameAlreadyBoundException(name);
            map.put(p[1], obj);
        }
    }

    public void rebind(String name, Object obj) throws NamingException {
        Object[] p = parent(name);
        Map map = ((NamingContext) p[0]).bindings;
        synchronized (map) {
            map.put(p[1], obj);
        }
    }

    public void unbind(String name) throws NamingException {
        Object[] p = parent(name);
        Map map = ((NamingContext) p[0]).bindings;
        synchronized (map) {
            map.remove(p[1]);
        }
    }

    public Context createSubcontext(String name) throws NamingException {
        Object[] p = parent(name);
        NamingContext ctx = (NamingContext) p[0];
        NamingContext sub = new NamingContext(ctx.path.length() == 0 ? (String) p[1] : ctx.path + "/" + p[1]);
        ctx.bind((String) p[1], sub);
        return sub;
    }

    public void destroySubcontext(String name) throws NamingException { unbind(name); }

    public void rename(String oldName, String newName) throws NamingException {
        bind(newName, lookup(oldName));
        unbind(oldName);
    }

    // Nothing in this server lists a context.
    public NamingEnumeration list(String name) throws NamingException { throw new OperationNotSupportedException(); }
    public NamingEnumeration listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }

    // Drops every binding (server stop).
    void clear() {
        synchronized (bindings) {
            bindings.clear();
        }
    }

    public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
    public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
    public void rebind(Name name, Object obj) throws NamingException { rebind(name.toString(), obj); }
    public void unbind(Name name) throws NamingException { unbind(name.toString()); }
    public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }
    public NamingEnumeration list(Name name) throws NamingException { return list(name.toString()); }
    public NamingEnumeration listBindings(Name name) throws NamingException { return listBindings(name.toString()); }
    public void destroySubcontext(Name name) throws NamingException { destroySubcontext(name.toString()); }
    public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString()); }
    public Object lookupLink(Name name) throws NamingException { return lookup(name.toString()); }
    public Object lookupLink(String name) throws NamingException { return lookup(name); }
    public NameParser getNameParser(Name name) { return getNameParser(""); }

    public NameParser getNameParser(String name) {
        return new NameParser() {
            public Name parse(String n) throws NamingException { return new CompositeName(n); }
        };
    }

    public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }
    public String composeName(String name, String prefix) { return prefix.length() == 0 ? name : prefix + "/" + name; }
    public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw new OperationNotSupportedException(); }
    public Object removeFromEnvironment(String propName) { return null; }
    public Hashtable getEnvironment() { return new Hashtable(); }
    public void close() { }
    public String getNameInNamespace() { return path; }
}
