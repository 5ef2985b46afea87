package jrun.jsp.runtime;

import javax.servlet.ServletConfig;

public abstract class JRunJspPage {
    public void __init(ServletConfig config) { throw new UnsupportedOperationException("skeleton"); }
    public JRunJspPage() {}
}
