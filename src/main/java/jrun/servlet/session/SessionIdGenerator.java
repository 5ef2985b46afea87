/*
 * Creates session ids and tracks which of them are currently live.
 */
package jrun.servlet.session;

public interface SessionIdGenerator {
    String generateSessionId(String replicationId, String append);
    boolean isValidSessionId(String id);
    void addSessionId(String id);
    void removeSessionId(String id);
}
