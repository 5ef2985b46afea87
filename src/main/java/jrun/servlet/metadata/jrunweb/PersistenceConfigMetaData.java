/*
 * Holds the session persistence settings from a persistence-config element. importXML sets most
 * fields directly and sets active through its setter, and each field stays null when its element
 * is absent. initParams is a final list that importXML and substituteVariables change in place;
 * getInitParams hands out an iterator over it, the form InitParamMetaData.convert accepts.
 */
package jrun.servlet.metadata.jrunweb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersistenceConfigMetaData {
    private Boolean active;
    String persistenceType;
    String persistenceClass;
    Boolean sessionSwapping;
    Integer sessionMaxResident;
    Long sessionSwapInterval;
    Boolean persistenceSynchronized;
    final List initParams = new ArrayList();

    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public Iterator getInitParams() { return initParams.iterator(); }
    public String getPersistenceType() { return persistenceType; }
    public String getPersistenceClass() { return persistenceClass; }
    public Boolean getSessionSwapping() { return sessionSwapping; }
    public Integer getSessionMaxResident() { return sessionMaxResident; }
    /** In seconds. */
    public Long getSessionSwapInterval() { return sessionSwapInterval; }
    public Boolean getPersistenceSynchronized() { return persistenceSynchronized; }
}
