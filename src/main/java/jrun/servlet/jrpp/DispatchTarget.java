package jrun.servlet.jrpp;

/** The target a web server names for the next request (command 30). */
public class DispatchTarget {
    private final String target;

    public DispatchTarget(String target) {
        this.target = target;
    }

    public String toString() {
        return target;
    }
}
