package jrun.servlet.session;

import java.util.Collection;
import java.util.Map;

public interface ReplicationIdService {
    String getReplicationId();
    Map getIdMap(Collection serverNames);
}
