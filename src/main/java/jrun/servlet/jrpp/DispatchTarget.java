package jrun.servlet.jrpp;

public class DispatchTarget {
    public DispatchTarget(String target) { }
    public DispatchTarget() {}
}
