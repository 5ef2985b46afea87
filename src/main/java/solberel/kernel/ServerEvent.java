package solberel.kernel;

public class ServerEvent {
    public int getType() { throw new UnsupportedOperationException("skeleton"); }
    public ServerEvent() {}
}
