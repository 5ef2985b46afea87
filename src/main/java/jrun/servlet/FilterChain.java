package jrun.servlet;

import java.util.BitSet;
import javax.servlet.GenericServlet;
import javax.servlet.Servlet;

public class FilterChain extends GenericServlet {
    public FilterChain(long shortMask, BitSet longMask) { }
    public boolean equals(long shortMask, BitSet longMask) { throw new UnsupportedOperationException("skeleton"); }
    public void addFilter(FilterObject filter) { throw new UnsupportedOperationException("skeleton"); }
    public void init(Servlet servlet) { throw new UnsupportedOperationException("skeleton"); }
    public FilterChain() {}
    public void service(javax.servlet.ServletRequest p0, javax.servlet.ServletResponse p1) throws javax.servlet.ServletException, java.io.IOException { throw new UnsupportedOperationException("skeleton"); }
}
