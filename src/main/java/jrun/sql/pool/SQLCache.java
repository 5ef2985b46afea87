package jrun.sql.pool;

public class SQLCache {
    public SQLCache(JDBCPool pool, int size, long refreshInterval) { }
    public void forceRefresh() { throw new UnsupportedOperationException("skeleton"); }
    public SQLCache() {}
}
