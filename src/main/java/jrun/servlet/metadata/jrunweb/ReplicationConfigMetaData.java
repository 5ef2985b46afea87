/*
 * Holds the session replication settings: an active flag and the buddy names, whose list is
 * returned live so that importXML can append to it.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.List;

public class ReplicationConfigMetaData {
    private Boolean active;
    private List buddyNames = new ArrayList();

    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public List getBuddyNames() { return buddyNames; }
    public void setBuddyNames(List buddies) { buddyNames = buddies; }
}
