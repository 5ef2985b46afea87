package jrun.servlet.session;

public class SessionHolder {
    public SessionHolder(SessionService service, String id) { }
    public SessionHolder(SessionService service, JRunSession session) { }
    public void setState(int state) { throw new UnsupportedOperationException("skeleton"); }
    public void setLRUID(int id) { throw new UnsupportedOperationException("skeleton"); }
    public int getLRUID() { throw new UnsupportedOperationException("skeleton"); }
    public String getSessionID() { throw new UnsupportedOperationException("skeleton"); }
    public JRunSession getSession() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isInMemory() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isSwapped() { throw new UnsupportedOperationException("skeleton"); }
    public void setLastAccessTime(long time) { throw new UnsupportedOperationException("skeleton"); }
    public SessionHolder() {}
}
