package solberel.pool;

public class PoolMetaData {
    public int getMaximumSize() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isMaximumSoft() { throw new UnsupportedOperationException("skeleton"); }
    public PoolMetaData() {}
}
