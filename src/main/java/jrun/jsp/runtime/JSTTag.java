package jrun.jsp.runtime;

public class JSTTag {
    public JSTTag() {}
}
