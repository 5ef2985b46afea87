package jrun.servlet.metadata.jrunweb;

import java.util.List;

public class ReplicationConfigMetaData {
    public Boolean getActive() { throw new UnsupportedOperationException("skeleton"); }
    public void setActive(Boolean active) { throw new UnsupportedOperationException("skeleton"); }
    public List getBuddyNames() { throw new UnsupportedOperationException("skeleton"); }
    public void setBuddyNames(List buddies) { throw new UnsupportedOperationException("skeleton"); }
    public ReplicationConfigMetaData() {}
}
