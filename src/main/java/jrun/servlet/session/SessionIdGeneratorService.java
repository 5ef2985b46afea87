/*
 * Generates session ids from 16 secure random bytes and registers each in a synchronized set
 * shared by every caller. isValidSessionId only reports membership, so ids must be added and
 * removed as sessions begin and end.
 */
package jrun.servlet.session;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import solberel.kernel.ServiceAdapter;

/**
 * Server-wide source of session ids: random, unique among the live ids, which it keeps
 * so that an id is valid in every web application of the server.
 */
public class SessionIdGeneratorService extends ServiceAdapter implements SessionIdGenerator {
    private final SecureRandom random = new SecureRandom();
    private final Set ids = Collections.synchronizedSet(new HashSet());

    public SessionIdGenerator getSessionIdGenerator() {
        return this;
    }

    public String generateSessionId(String replicationId, String append) {
        byte[] bytes = new byte[16];
        while (true) {
            random.nextBytes(bytes);
            StringBuffer sb = new StringBuffer(replicationId == null ? "" : replicationId);
            // Each byte gives two lowercase hex digits, high nibble first, so the 16 bytes give 32
            // characters; byte 0xA5 becomes a5.
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Character.forDigit((bytes[i] >> 4) & 15, 16));
                sb.append(Character.forDigit(bytes[i] & 15, 16));
            }
            if (append != null) {
                sb.append(append);
            }
            String id = sb.toString();
            // add returns false for an id already present, so a collision draws new bytes.
            if (ids.add(id)) {
                return id;
            }
        }
    }

    public boolean isValidSessionId(String id) {
        return ids.contains(id);
    }

    public void addSessionId(String id) {
        ids.add(id);
    }

    public void removeSessionId(String id) {
        ids.remove(id);
    }
}
