package jrun.servlet.session;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import solberel.kernel.JRun;

/**
 * The replication id of a server: four base-36 characters drawn from its name, so it stays the same across
 * restarts and every server knows every other's id without asking. Each session id begins with the id of the
 * server that made it (then 32 hex digits, then with replication "TR" and the buddies' ids); a connector reads
 * it (rep_id in server-props) to keep a session on its server, and a buddy to hand sessions back at recovery.
 */
public class ReplicationIdService {
    public String getReplicationId() {
        return idOf(JRun.getServerName());
    }

    public Map getIdMap(Collection serverNames) {
        Map ids = new HashMap();
        for (Iterator i = serverNames.iterator(); i.hasNext();) {
            String name = (String) i.next();
            ids.put(name, idOf(name));
        }
        return ids;
    }

    static String idOf(String serverName) {
        return Integer.toString((serverName.hashCode() & 0x7fffffff) % 1679616 + 1679616, 36).substring(1);
    }
}
