package solberel.kernel;

public class JRunServiceDeployer {
    public static ServerEvent getServerStatus() { throw new UnsupportedOperationException("skeleton"); }
    public JRunServiceDeployer() {}
}
