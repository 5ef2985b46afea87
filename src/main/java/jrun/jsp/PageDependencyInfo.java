package jrun.jsp;

public class PageDependencyInfo implements java.io.Serializable {
    public PageDependencyInfo(Object p1, Object p2, Object p3) { }
    public PageDependencyInfo() {}
}
