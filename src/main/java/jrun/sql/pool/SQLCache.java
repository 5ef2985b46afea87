package jrun.sql.pool;

/**
 * Query-result cache of a pool. JDBCPoolMetaData keeps cacheEnabled off (jrun.xml does not
 * offer it and nothing in the server reads cached results), so no pool builds one.
 */
public class SQLCache {
    public SQLCache(JDBCPool pool, int size, long refreshInterval) { }

    public void forceRefresh() { }
}
