package solberel.kernel;

/** Server status: 0 not started, 1 started. */
public class ServerEvent {
    private final int type;

    public ServerEvent(int type) { this.type = type; }
    public int getType() { return type; }
}
