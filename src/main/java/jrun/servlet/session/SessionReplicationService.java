package jrun.servlet.session;

public class SessionReplicationService {
    public SessionReplicationService() {}
}
