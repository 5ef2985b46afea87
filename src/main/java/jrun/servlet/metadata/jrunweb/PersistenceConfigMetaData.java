package jrun.servlet.metadata.jrunweb;

import java.util.Iterator;

public class PersistenceConfigMetaData {
    public Boolean getActive() { throw new UnsupportedOperationException("skeleton"); }
    public void setActive(Boolean active) { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getInitParams() { throw new UnsupportedOperationException("skeleton"); }
    public String getPersistenceType() { throw new UnsupportedOperationException("skeleton"); }
    public String getPersistenceClass() { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getSessionSwapping() { throw new UnsupportedOperationException("skeleton"); }
    public Integer getSessionMaxResident() { throw new UnsupportedOperationException("skeleton"); }
    public Long getSessionSwapInterval() { throw new UnsupportedOperationException("skeleton"); }
    public Boolean getPersistenceSynchronized() { throw new UnsupportedOperationException("skeleton"); }
    public PersistenceConfigMetaData() {}
}
