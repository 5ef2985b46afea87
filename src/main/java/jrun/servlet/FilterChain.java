package jrun.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A set of filters (identified by the FilterManager's mapping mask) run
 * before a servlet. Chains are cached and shared by threads and servlets,
 * so init(servlet) hands the target to the service() call that follows on
 * the same thread, and each call walks the filters with its own cursor.
 */
public class FilterChain extends GenericServlet {
    private static final ThreadLocal target = new ThreadLocal();
    private final long shortMask;
    private final BitSet longMask;
    private final List filters = new ArrayList();

    public FilterChain(long shortMask, BitSet longMask) {
        this.shortMask = shortMask;
        this.longMask = longMask;
    }

    public boolean equals(long shortMask, BitSet longMask) {
        return this.shortMask == shortMask
            && (longMask == null ? this.longMask == null : longMask.equals(this.longMask));
    }

    public void addFilter(FilterObject filter) {
        filters.add(filter);
    }

    public void init(Servlet servlet) {
        target.set(servlet);
    }

    public void service(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        final Servlet servlet = (Servlet) target.get();
        target.set(null);
        new javax.servlet.FilterChain() {
            private int next;

            public void doFilter(ServletRequest req, ServletResponse res)
                throws IOException, ServletException {
                if (next < filters.size())
                    ((FilterObject) filters.get(next++)).getFilter().doFilter(req, res, this);
                else
                    servlet.service(req, res);
            }
        }.doFilter(request, response);
    }
}
