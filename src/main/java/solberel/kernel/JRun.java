package solberel.kernel;

public class JRun {
    public static String getServerName() { throw new UnsupportedOperationException("skeleton"); }
    public static String getServerRootDirectory() { throw new UnsupportedOperationException("skeleton"); }
    public JRun() {}
}
