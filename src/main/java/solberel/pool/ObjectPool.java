package solberel.pool;

import java.util.Hashtable;
import solberel.logger.Logger;

public abstract class ObjectPool {
    protected PoolMetaData metadata;
    protected Hashtable unlocked;
    protected Hashtable locked;
    protected int count;
    public ObjectPool(PoolMetaData metadata) { }
    protected void initLogger() { throw new UnsupportedOperationException("skeleton"); }
    public Logger getLogger() { throw new UnsupportedOperationException("skeleton"); }
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public void checkIn(Object o) { throw new UnsupportedOperationException("skeleton"); }
    public void closeAllResources() { throw new UnsupportedOperationException("skeleton"); }
    public String getPoolname() { throw new UnsupportedOperationException("skeleton"); }
    public ObjectPool() {}
}
