/*
 * Pools JDBC connections to one database on top of ObjectPool, using the shared unlocked and
 * locked tables and the count kept by the base class. Callers get connections through
 * requestConnection, which runs checkOut and _checkOut to reuse a validated idle connection or
 * create a new one. Connections come back through the ConnectionEventListener callbacks and
 * returnConnection, which checks them in again. init must run before use: it registers metrics,
 * prepares the encrypter, cache and optional start-up SQL, then binds a JRunDataSource in JNDI.
 * Prepared statements are pooled separately in a table keyed by SQL text, and the static close
 * helpers release JDBC resources while ignoring their errors.
 */
package jrun.sql.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;

import jrun.naming.JndiSecurityHelper;
import jrun.security.JRunCrypter;
import jrun.sql.ConnectionXAResource;
import jrun.sql.JRunConnection;
import jrun.sql.JRunDataSource;
import jrun.sql.JRunPreparedStatement;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.pool.ObjectPool;
import solberel.pool.PoolMetaData;
import solberel.util.ContextUtil;
import solberel.util.MetaDataException;
import solberel.util.RB;

/**
 * Each JDBCPool manages multiple connections to one database.
 */


/**
* JDBCPool is a subclass of JRun's ObjectPool that pools database
 * connections.
 * <p>
 * JDBCPool manages the finding, cleaning, locking, reuse, creation, and 
 * security of database connections.
 * 
 *
 * @see solberel.pool.ObjectPool
 * @see solberel.pool.PoolMetaData
 * @see JDBCPoolMetaData
 * @see JRunConnection
 */

public class JDBCPool extends ObjectPool 
    implements ConnectionEventListener, MetricsConstants
{

    // instance variables
    private JRunDataSource datasource;
    /**
     * Set only by deployDataSource and undeployDataSource; it stays false when binding fails or no
     * data source exists.
     */
    private boolean deployedDataSource;
    private JDBCPoolMetaData info;
    /**
     * Maps each SQL string to an ArrayList of idle native PreparedStatements. Each list is locked
     * on its own when read or changed, and the map is locked while a new list is added.
     */
    private Hashtable preparedStatementPool;
    /**
     * Created in init only when caching is enabled, or assigned through setCache; usingCache
     * treats null as no cache.
     */
    protected SQLCache sqlcache;
    
    /**
     * Stays null unless an encryption class is configured and can be instantiated; it is used to
     * decrypt the configured password whenever the metadata marks it encrypted.
     */
    private JRunCrypter encrypter;
    private Metrics metrics;

    /**
     * These five fields hold handles returned by Metrics.createMetric for this database only, not
     * the counts themselves; all changes go through metrics.updateMetric with a delta.
     */
    private int activeConnections;
    private int poolSize;
    private int queryDuration;
    private int queryCount;
    private int timeouts;

    /**
     * Handles to metrics shared by every pool under the plain "jdbc." names, so each pool adds its
     * own deltas to the same totals.
     */
    private int totalActiveConnections;
    private int totalPoolSize;
    private int totalQueryDuration;
    private int totalQueryCount;
    private int totalTimeouts;


    /**
     * Returns the metric handle, not the number of queries; it is zero when the pool was built
     * without Metrics.
     */
    public
    int getQueryCount(){
        return queryCount;
    }

    public
    int getQueryDuration(){
        return queryDuration;
    }

    public
    int getTotalQueryCount(){
        return totalQueryCount;
    }

    public
    int getTotalQueryDuration(){
        return totalQueryDuration;
    }


    // public methods

    /**
     * Constructor; creates an JDBCPool from a JDBCPoolMetaData
     */

    public JDBCPool(PoolMetaData metad, Metrics metrics){
        super(metad);
        this.metrics = metrics;

        deployedDataSource = false;
        // The metadata field is set by the ObjectPool constructor, so the cast is valid only when
        // a JDBCPoolMetaData was passed in.
        info = (JDBCPoolMetaData)metadata;
        preparedStatementPool = new Hashtable();

        // the logger must be initialized before getLogger() is used below
        initLogger();
        
        // A data source is created only when a JNDI name is configured; without one, getDataSource
        // throws and deployDataSource does nothing.
        if(null != info.getJNDIName()) {
            datasource = new JRunDataSource(info.getDbname(),
                                            info.getJNDIName(),
                                            metrics);
        }else if (getLogger().isInfoEnabled()) {
            getLogger().logInfo(RB.getString(this,
                                             "JDBCPool.noJNDI",
                                             info.getDbname()));
	}

        // A failed init releases everything the base pool may already hold and rethrows as an
        // unchecked exception, so no half-initialised pool is returned to the caller.
        try {
            init();
        }
        catch (Exception e) {
            if (getLogger().isErrorEnabled()) {
                getLogger().logError(RB.getString(this,
                                                  "JDBCPool.initError"), e);
            }
            super.closeAllResources();
            throw new RuntimeException(e);
        }
    }


    /** loads the JDBCPool with the parameters in JDBCPoolMetaData **/
    public void init() throws Exception {

        if( metrics != null ){
            // Per-pool metric names embed the database name; for dbname "orders" the query counter
            // becomes "jdbc.orders.queryCount".
            String prefix = "jdbc." + info.getDbname() + ".";
            activeConnections = metrics.createMetric( prefix+"activeConnections" );
            poolSize = metrics.createMetric( prefix+"poolSize" );
            queryDuration = metrics.createMetric( prefix+"queryDuration", true );
            queryCount = metrics.createMetric( prefix+"queryCount", true );
            timeouts = metrics.createMetric( prefix+"timeouts", true );

            // findMetric returns -1 when no metric has that name, so the first pool creates each
            // shared total and later pools reuse the same handle.
            totalActiveConnections = metrics.findMetric("jdbc.activeConnections");
            if( totalActiveConnections == -1 ){
                totalActiveConnections = metrics.createMetric("jdbc.activeConnections");
            }
            totalPoolSize = metrics.findMetric("jdbc.poolSize");
            if( totalPoolSize == -1 ){
                totalPoolSize = metrics.createMetric("jdbc.poolSize");
            }
            totalQueryDuration = metrics.findMetric("jdbc.queryDuration");
            if( totalQueryDuration == -1 ){
                totalQueryDuration = metrics.createMetric("jdbc.queryDuration",true);
            }
            totalQueryCount = metrics.findMetric("jdbc.queryCount");
            if( totalQueryCount == -1 ){
                totalQueryCount = metrics.createMetric("jdbc.queryCount",true);
            }
            totalTimeouts = metrics.findMetric("jdbc.timeouts");
            if( totalTimeouts == -1 ){
                totalTimeouts = metrics.createMetric("jdbc.timeouts", true);
            }
        }

        // Metadata must be initialised before initEncrypter and super.init read from it.
        info.init();
        initEncrypter();

	// Captured before super.init and the initial pool SQL run, and written back afterwards, so any
	// change made to this setting during those steps is undone.
	String initConSQL = info.getInitialConnectionSql();
	
	super.init();
        // The cache keeps a reference to this pool together with the configured size and refresh
        // interval.
        if (info.isCacheEnabled()) {
            sqlcache = new SQLCache(this,
                                    info.getCacheSize(),
                                    info.getCacheRefreshInterval());
        }

        // The initial pool SQL runs once on a connection built with the pool's own credentials.
        // closeResources then closes the physical connection, so that connection never enters the
        // pool.
        if( info.getInitialPoolSql() != null ){
            Connection c = null;
            Statement s = null;
            try {
                JRunConnection pc = (JRunConnection)create();
                c = pc.getPhysicalConnection();
                s = c.createStatement();
                s.execute( info.getInitialPoolSql() );
            }
            catch( SQLException sqe ){
                // Only the text of the driver error is kept; the new SQLException does not carry
                // the original one as its cause.
                throw new SQLException( RB.getString(this, "JDBCPool.initSQLError",sqe.toString()));
            }
            finally {
                closeResources(c, s, null);
            }
        }
	
	info.setInitialConnectionSql(initConSQL);

        // Disabling pooling also turns off statement pooling, so returnPooledStatement closes
        // statements instead of keeping them.
        if( info.isDisablePooling() ) info.setPoolStatements(false);

        // Binding comes last, so the data source is visible in JNDI only once the pool is set up.
        deployDataSource();
    }


    public
    Metrics getMetrics(){
        return metrics;
    }


    /**
     * sets the <code>JRunDataSource</code> for the JDBCPool
     * @param ds JRunDataSource for this jdbcpool
     */
    public void setDataSource(JRunDataSource ds) {
        datasource = ds;
    }


    /**
     * Returns the <code>JRunDataSource</code> for the JDBCPool.
     * @return javax.sql.DataSource answer
     */
    public DataSource getDataSource() {
        // Fails when no JNDI name was configured and setDataSource has not been called; the
        // message names the database.
        if( datasource == null ) {
            throw new NullPointerException(RB.getString(this,
                                                        "JDBCPool.noDataSource",
                                                        info.getDbname()));
        }
        else return datasource;
    }


    /**
     * Deploys and binds a DataSource with <code>JNDIName</code>
     */
    public void deployDataSource() {

        // No JNDI name and no data source set means there is nothing to bind.
        if( datasource == null ) return;

        try{
            Context ctx = JndiSecurityHelper.getInitialContext(null);
            String jndiName = info.getJNDIName();
            // rebind replaces any object already bound under this name. A failure is only logged,
            // and deployedDataSource stays false.
            ContextUtil.rebind(ctx,jndiName,datasource);
            deployedDataSource = true;
            
            if (getLogger().isInfoEnabled()) {
                getLogger().logInfo(RB.getString(this,
                                                 "JDBCPool.boundDataSource",
                                                 jndiName));
            }
        }
        catch(Exception e){
            getLogger().logError(RB.getString(this, "JDBCPool.unableToBind",
                                              info.getJNDIName(),
                                              e.getMessage()));
        }

    }


    /**
     * Undeploys a bound DataSource
     */
    public void undeployDataSource() {

        // Like deployDataSource, this is a no-op without a data source, and unbind failures are
        // logged rather than thrown.
        if( datasource == null ) return;

        try {
            Context ctx = JndiSecurityHelper.getInitialContext(null);
            ctx.unbind(info.getJNDIName());
            deployedDataSource = false;
            if (getLogger().isInfoEnabled()) {
                getLogger().logInfo(RB.getString(this,
                                                 "JDBCPool.unboundDataSource",
                                                 info.getJNDIName()));
            }
        }
        catch (Exception e) {
            getLogger().logError(RB.getString(this,"JDBCPool.unableToUnbind",
                                              info.getJNDIName(),
                                              e.getMessage()));
        }
    }


    /**
     * Checks to see if the DataSource is bound with JNDI.
     * @return boolean true if deployed
     */
    public boolean isDataSourceDeployed() {
        // Reflects only the outcome of the last deploy or undeploy call made through this pool.
        return deployedDataSource;
    }


    /**
     * Assigns a new <code>SQLCache</code> to use
     * @param cache SQLCache The new cache to use
     */
    public void setCache(SQLCache cache) {
        sqlcache = cache;
    }


    /**
     * getCache returns the SQLCache for this JDBCPool
     * @return SQLCache
     */
    public SQLCache getCache() {
        return sqlcache;
    }


    /** initializes the encryption scheme
     **
     **/
    public void initEncrypter() {
        // The class is loaded by name and must have a public no-argument constructor and implement
        // JRunCrypter. On any failure the error is logged and encrypter stays null.
        String encrypterClass = info.getEncryptionClass();
        if(encrypterClass != null){
            try{
                Class clazz = Class.forName(encrypterClass);
                encrypter = (JRunCrypter)clazz.newInstance();
            }
            catch(Exception e){
                getLogger().logError(RB.getString(this, "JDBCPool.unableToInstantiateEncryptionClass",
                                                  encrypterClass),e);
            }
        }
    }


    /**
     * usingCache tells whether this JDBCPool has a SQLCache
     * @return boolean true if a cache is in use
     */
    public boolean usingCache() {
        // Returns true when init created a cache or setCache assigned a non-null one.
        if (sqlcache == null) return false;
        else return true;
    }


    /**
     * Forces the cache to refresh for all the queries in this JDBCPool
     */
    public void refreshCache() {
        if (usingCache()) {
            sqlcache.forceRefresh();
        }
    }


    /** returns the jdbc driver class for this JDBCPool **/
    public String getDriver() {
        return info.getDriver();
    }


    /** returns the jdbc url for this JDBCPool **/
    public String getURL() {
        return info.getURL();
    }


    /** returns the jdbc username for this JDBCPool **/
    public String getUserName() {
        return info.getUserName();
    }


    /** returns the jdbc password for this JDBCPool **/
    public String getPassword() {
        return info.getPassword();
    }


    /** returns the jdbc isolation level for this JDBCPool **/
    public int getIsolationLevel() {
        // Falls back to READ_COMMITTED when the metadata cannot turn its configured level into a
        // JDBC constant; the error is logged.
        int isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
        try {
            isolationLevel = info.getIntIsolationLevel();
        }
        catch (MetaDataException metaDataException) {
            getLogger().logError(metaDataException.getMessage());
        }
        return isolationLevel;
    }


    /** returns true if this JDBCPool is using native result sets **/
    public boolean isUsingNativeResults() {
        return info.isNativeResults();
    }


    /** returns the transaction domain that this JDBCPool is applicable to **/
    public String getTransactionDomain() {
        return info.getTransactionDomain();
    }


    /**
     * equals compares the field values of another JDBCPool to this JDBCPool
     * @param o JDBCPool to compare to
     * @return boolean true if they are equal; false otherwise
     */
    public boolean equals(Object o) {
        // Two pools are equal when URL, user name, stored password and driver class all match. A
        // non-JDBCPool argument, or a null from any getter, raises an exception inside the try,
        // and the method returns false.
        try {
            JDBCPool p = (JDBCPool)o;
            if(p.getURL().equals(this.getURL()) &&
               p.getUserName().equals(this.getUserName()) &&
               p.getPassword().equals(this.getPassword()) &&
               p.getDriver().equals(this.getDriver())) return true;
        }
        catch(Exception e) { }
        return false;
    }

    /**
     * This function checks a set of security credentials
     * against those of the JDBCPool and throws an exception
     * if they match.
     * @param username String
     * @param password String
     * @throws SQLException
     */
    public void checkCredentials(String username, String password) throws SQLException {
        // The stored password is decrypted first when the metadata marks it encrypted. The
        // exception is thrown only when both user name and password equal the pool's own; any
        // other pair returns normally.
        if ((info.getUserName().equals(username)) &&
            (((info.isEncrypted()) ? encrypter.decrypt(this.getPassword()) : this.getPassword()).equals(password)))
        {
            throw new SQLException(RB.getString(this,
                                                "JDBCPool.credentialsFailed",
                                                username, password));
        }
    }

    // ConnectionEventListener interface  (inner pool management)

    public void connectionClosed(ConnectionEvent event){
        if (getLogger().isDebugEnabled()) {
            getLogger().logDebug(RB.getString(this,
                                              "JDBCPool.returningConnection",
                                              info.getDbname()));
        }
        // The event source is the JRunConnection that raised the event; this pool registered
        // itself as listener in create(username, password).
        returnConnection((JRunConnection)event.getSource());
    }

    public void connectionErrorOccurred(ConnectionEvent event){

        // Nothing happens when removeOnExceptions is off, and the connection stays in use.
        if( info.isRemoveOnExceptions() ){
            JRunConnection pcon = (JRunConnection)event.getSource();

            // see if called twice
            if( pcon.isConnectionError() ) return;

            // A failure to close the physical connection is ignored; the finally block still marks
            // and returns the wrapper.
            try{
                Connection c = pcon.getPhysicalConnection();
                c.close();
            }
            catch(SQLException e){ }
            finally{
                // The flag is set before returnConnection, so validate rejects this connection
                // later and _checkOut expires it instead of handing it out.
                pcon.setConnectionError(true);
                returnConnection(pcon);
                if (getLogger().isInfoEnabled()) {
                    getLogger().logInfo(RB.getString(this,
                                                     "JDBCPool.removedOnException",
                                                     info.getDbname()));
                }
            }
        }
    }

    // methods to check out and return Objects
    // protected methods

    protected synchronized Object checkOut(String username, String password) throws Exception{
        Object connection = null;
        // At least 30 attempts are made: a poolRetry of 10 still gives 30, while 45 gives 45. Each
        // failed attempt waits about a second.
        int retries = (info.getPoolRetry() > 30) ? info.getPoolRetry() : 30;

        // wait releases this pool's monitor, so other threads can check connections in or out
        // during the pause; it can also return early if another thread notifies this pool.
        for( int i = 0 ; i < retries ; i++ ){
            connection = _checkOut(username, password );
            if( connection != null ) return connection;
            else wait(1000);
        }

        // The message reports the configured maximum pool size along with the pool name.
        String size = (new Integer(info.getMaximumSize())).toString();
        throw new Exception( RB.getString(this,
                                          "JDBCPool.NoConnectionsAvailable",
                                          info.getName(), size) );
    }

    protected synchronized Object _checkOut(String username, String password) throws Exception{

        // The checkout time stored in locked for each connection handed out.
        long now = System.currentTimeMillis();
        Object o = null;

        // if there are some unlocked down the pool
        if(unlocked.size() > 0){
            // Scans idle connections until one is free of an active XA transaction, was created
            // with the same credentials and passes validation. Any rejected candidate sets o back
            // to null, so o is non-null after the loop only on a break.
            Enumeration e = unlocked.keys();
            while(e.hasMoreElements()){
                o = e.nextElement();
                if(!holdingLock(o)){
                    // security info
                    if(matchSecurityInfo(username, password, o)){
                        // A validated match moves from unlocked to locked with the checkout time
                        // and ends the scan.
                        if(validate(o)) {
                            unlocked.remove(o);
                            locked.put(o, new Long(now));
                            break;
                        }
                        // object failed validation
                        else{
                            // A connection that fails validation is removed from the pool
                            // entirely, lowering count and closing it through expire.
                            count--;
                            unlocked.remove(o);
                            expire(o);
                            o = null;
                        }
                    }
                    else{
                        o = null;
                    }
                }
                else{
                    o = null;
                }

            } //while
        } //if
        // Reached with a reused connection: the active metrics go up here, while the size metrics
        // were raised when the connection was created.
        if(o != null){
                                                 // for pool metrics
            if( metrics != null ) {
                metrics.updateMetric(activeConnections, 1 );
                metrics.updateMetric(totalActiveConnections, 1 );
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().logDebug(RB.getString(this,
                                                  "JDBCPool.returnedExisting"));
            }
            return o;
        }
        // no unlocked client in the pool
        else{

            // A new connection is created only while count is below the configured maximum. It
            // goes straight into locked with the caller's credentials, so it can later be reused
            // only by the same user.
            if(count < metadata.getMaximumSize())
            {
                o = create(username,password);
                locked.put(o, new Long(now));
                ++count;

                if (getLogger().isDebugEnabled()) {
                    getLogger().logDebug(RB.getString(this,
                                                      "JDBCPool.createNewObject"));
                }

                                                  // for pool metrics
                if( metrics != null ) {
                    metrics.updateMetric(activeConnections, 1 );
                    metrics.updateMetric(totalActiveConnections, 1 );
                }

                return o;
            }

            else{
                // A soft maximum lets the pool grow past maximumSize, so this branch never returns
                // null.
                if(metadata.isMaximumSoft()){
                    if (getLogger().isDebugEnabled()) {
                        getLogger().logDebug(RB.getString(ObjectPool.class,
                                                          "ObjectPool.maxSoft"));
                    }

                    o = create(username,password);
                    locked.put(o, new Long(now));
                    ++count;

                                                      // for pool metrics
                    if( metrics != null ) {
                        metrics.updateMetric(activeConnections, 1 );
                        metrics.updateMetric(totalActiveConnections, 1 );
                    }
                    return o;
                }
                else{
                    // A null result makes checkOut wait and retry.
                    return null;
                }
            }
        }
    }


    /** checks to see if a connection is holding a lock
     ** a connection with a holding lock cannot be included
     ** in the pool
     **
     **/
    protected boolean holdingLock(Object o){

        // A connection whose XA resource is still active is treated as held and skipped by
        // _checkOut. A failing cast or XA query prints the stack trace and counts as not held.
        try{
            JRunConnection jcon = (JRunConnection) o;
            ConnectionXAResource xaRes = jcon.getXAResource();

            if(xaRes != null && xaRes.isActive()) return true;
        }
        catch(Exception e){ e.printStackTrace(); }

        return false;

    }

    /**
     * Uses the configured pool credentials, decrypting the password when the metadata marks it
     * encrypted.
     */
    protected Object create() throws SQLException{
        return create(info.getUserName(),
                      (info.isEncrypted()) ?
                      encrypter.decrypt(info.getPassword()) :
                          info.getPassword());
      }


    /**
     * Wraps a fresh physical connection. Registering this pool as listener routes close and error
     * events back to connectionClosed and connectionErrorOccurred.
     */
    protected Object create(String username, String password) throws SQLException{
        Connection con = createPhysicalConnection(username, password);
        JRunConnection pcon = new JRunConnection(con,this);
        pcon.addConnectionEventListener(this);
        // The credentials are stored on the wrapper so matchSecurityInfo can pair it with later
        // requests.
        pcon.setUsername(username);
        pcon.setPassword(password);

                                                      // for pool size
        if( metrics != null ){
            // Only the size metrics change here; callers such as _checkOut raise the active
            // metrics themselves.
            metrics.updateMetric(poolSize, 1 );
            metrics.updateMetric(totalPoolSize, 1 );
        }
        return pcon;
    }

    private Connection createPhysicalConnection(String username, String password)
    throws SQLException{
        // Both a driver class and a URL must be configured; otherwise the method fails at once
        // without loading anything.
        if (info.getDriver() != null && info.getURL() != null) {
            Connection con = null;
            try {

                // The driver is loaded through the thread's context class loader and instantiated
                // directly rather than looked up through DriverManager.
                Driver d =
                    (Driver)Class.forName
                        (info.getDriver(),
                         true,
                         Thread.currentThread().
                         getContextClassLoader()).newInstance();

		// User and password are added only when non-null. Each configured connection argument is
		// added after them, so an argument named "user" or "password" replaces the value given
		// here.
		Properties p = new Properties();
                if( username != null ) p.put("user",username);
                if( password != null ) p.put("password",password);
                Iterator iterator = info.getConnectionArguments();

		while(iterator.hasNext()) {
		    ConnectionArgumentMetaData md =
			(ConnectionArgumentMetaData) iterator.next();
		    p.put(md.getArgumentName(), md.getArgumentValue());
		}

                // When the instantiated driver accepts the URL it connects directly. Otherwise the
                // class is loaded again and DriverManager is asked for a connection with the same
                // properties.
                if(d.acceptsURL(info.getURL())){
                    con = d.connect(info.getURL(),p);
                }
                else{
                    d = (Driver)Class.forName(info.getDriver(),
                                              true,
                                              Thread.currentThread().
                                              getContextClassLoader()).newInstance();
                    con = DriverManager.getConnection(info.getURL(),p);
                }

                try{
                    // Drivers that reject the configured isolation level keep their default; the
                    // failure is logged at debug level only.
                    con.setTransactionIsolation(info.getIntIsolationLevel());
                }
                catch(Exception ignorable){
                  if (getLogger().isDebugEnabled()) {
                      getLogger().logDebug(RB.getString(this,
                              "JDBCPool.isoNotSupported",
                              info.getDriver()));
                  }
                }

                // check for init connection sql problems and throw runtime errors
                if(info.getInitialConnectionSql() != null){
                    // Runs on every new physical connection. A SQL failure closes the connection
                    // and throws a RuntimeException, which the general catch below turns into a
                    // SQLException carrying its message.
                    Statement s = null;
                    try {
                        s = con.createStatement();
                        s.execute(info.getInitialConnectionSql());
                        s.close();
                    }
                    catch (SQLException sqe) {
                        closeResources(con, s, null);
                        throw new RuntimeException("Init SQL Suffered a SQLException: " + sqe);
                    }
                }

            }
            /* catch any exceptions and create a new SQLException */
            catch (ClassNotFoundException cnfex) {
                // A missing driver class is logged and reported as a SQLException naming the
                // database.
                getLogger().logError(RB.getString(this,
                                                  "JDBCPool.noDriverFound",
                                                  info.getDbname()), cnfex);
                throw new SQLException(RB.getString(this,
                                "JDBCPool.noDriverFound",
                                info.getDbname(),
                                cnfex.getMessage()));
            }
            catch (SQLException sqlex) {
                // Driver connection errors are logged and rethrown as a new SQLException holding
                // only the formatted message.
                String emesg = RB.getString(this, "JDBCPool.driverError", sqlex.toString());
                getLogger().logError(emesg, sqlex);
                throw new SQLException(emesg);
            }
            catch (Exception e) {
                // Any other failure, including instantiation errors and the init SQL
                // RuntimeException, becomes a SQLException with the same message.
                getLogger().logError(e.getMessage(), e);
                throw new SQLException(e.getMessage());
            }

            return con;
        }
        else throw new SQLException(RB.getString(this, "JDBCPool.noDriver"));
    }

    /**
     * Gives outside callers the same check _checkOut uses: error flag, closed state and optional
     * validation query.
     */
    public boolean validateJRunConnection(JRunConnection jcon){
        return validate(jcon);
    }

    /**
     * Objects.equals makes null credentials match only null, so a connection created with a null
     * user is reused only by callers that also pass null.
     */
    protected boolean matchSecurityInfo(String username, String password, Object conn){
        boolean matched = false;
        JRunConnection pcon = (JRunConnection) conn;
        if( Objects.equals( username, pcon.getUsername() ) &&
            Objects.equals( password, pcon.getPassword() ) )
        {
            matched = true;
        }

        return matched;

    }

    /**
     * A connection is valid when it has no error flag and its physical connection is open. A
     * failure while checking counts as invalid.
     */
    protected boolean validate(Object o){
        boolean valid = false;
        JRunConnection pcon = (JRunConnection)o;

        try{
            if(!pcon.isConnectionError()){
                if(!pcon.getPhysicalConnection().isClosed())
                    valid = true;
            }
        }
        catch(java.sql.SQLException e){ }

        if(valid){
            // With a non-empty validation query the connection must also run it without error; an
            // empty or null query skips this round trip.
            if(info.getValidationQuery() != null && !info.getValidationQuery().equals("")){
                // see if connection is able to communicate
                valid = false;
                Connection con = null;
                Statement vs = null;
                ResultSet rs = null;
                try{
                    con = pcon.getPhysicalConnection();
                    vs = con.createStatement();
                    vs.execute(info.getValidationQuery());
                    valid = true;
                }
                catch(Exception e){
                    if (getLogger().isDebugEnabled()) {
                        getLogger().logDebug(RB.getString(this,
                                                          "JDBCPool.failedToValidate",
                                                          info.getValidationQuery()),e);
                    }
                }
                finally {
                    // rs is never assigned, so only the validation statement is actually closed.
                    closeResources(vs, rs);
                }
            }
        }
        return valid;
    }

    // methods for expiration events
    protected void expire(Object o){
        // Any failure while expiring is swallowed, so an expired connection can never stop
        // _checkOut.
        try{
            JRunConnection pcon = (JRunConnection)o;
            // The listener is removed before close so any event the wrapper raises while closing
            // no longer reaches this pool.
            pcon.removeConnectionEventListener(this);
            pcon.close();

                                                      // for pool metrics
            if( metrics != null ){
                // Expiry counts as a timeout and shrinks both pool size metrics by one.
                metrics.updateMetric(timeouts, 1 );
                metrics.updateMetric(totalTimeouts, 1 );
                metrics.updateMetric(poolSize,-1);
                metrics.updateMetric(totalPoolSize,-1);
            }
        }
        catch(Exception e){}
        o = null;
    }


    /** methods for repooling and reusing connections **/

    /**
     * Call this method when somebody wants a connection
     * with the pool's own credentials.
     * @return java.sql.Connection
     */
    public Connection requestConnection() throws SQLException{
        // Checks out with the configured user and the decrypted password, matching the credentials
        // create() stores on new connections, so pooled connections can be reused.
        try {

            JRunConnection pcon =
                (JRunConnection)checkOut(info.getUserName(),
                                         (info.isEncrypted()) ? encrypter.decrypt(info.getPassword()) : info.getPassword());
            // The caller gets the Connection from the pooled wrapper, not the physical connection;
            // closing it raises the event that returns it to the pool.
            return pcon.getConnection();
        }
        catch (SQLException sqle) {
            getLogger().logError(sqle.getMessage(), sqle);
            throw new SQLException(sqle.getMessage());
        }
        catch(Exception e) {
            // Non-SQL failures, such as checkOut running out of retries, are logged and reported
            // as a SQLException with the same message.
            getLogger().logError(RB.getString(this, "JDBCPool.nonSQLError",
                                              info.getDbname()),e);
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * requestConnection checks out a connection from the pool
     * for the given credentials.
     * @return java.sql.Connection
     */
    public Connection requestConnection(String username, String password)
    throws SQLException{
        try {
            // Connections are matched on exactly these credentials, so each distinct user and
            // password pair builds its own set of pooled connections within the shared maximum.
            JRunConnection pcon = (JRunConnection)checkOut(username,
                                                           password);
            return pcon.getConnection();
        }
        catch (SQLException sqle) {
            getLogger().logError(sqle.getMessage(), sqle);
            throw new SQLException(sqle.getMessage());
        }
        catch(Exception e){
              getLogger().logError(RB.getString(this, "JDBCPool.nonSQLError",
                                                info.getDbname()),e);
            throw new SQLException(e.getMessage());
        }
    }


    /**
     * Call this method when somebody is done with the connection
     * @param pcon JRunConnection
     */
    public void returnConnection(JRunConnection pcon){

        // The connection is checked in and the active counters drop only when clean() succeeds;
        // otherwise nothing changes here.
        if( pcon.clean() ){
            checkIn( pcon );

                                                  // for pool metrics
            if( metrics != null ){
                metrics.updateMetric(activeConnections, -1 );
                metrics.updateMetric(totalActiveConnections, -1 );
            }
        }
    }

    /**
     * retrieves a pooled PreparedStatement of a given SQL string if one
     * is available in the pool
     * @param sql the SQL string
     */
    public PreparedStatement requestPooledStatement( String sql ){
        // Returns null when the SQL string has never been pooled or its list is empty; the caller
        // must then prepare a new statement.
        PreparedStatement ps = null;

        // check if this SQL string should be pooled
        if( preparedStatementPool.containsKey(sql) ){
            // check if there are any statements left in the pool for this string
            ArrayList statements = (ArrayList)preparedStatementPool.get(sql);

            // Only the list is locked, so taking from different SQL strings does not block. The
            // first statement is removed, so statements are reused in the order they came back.
            synchronized(statements){
                if( statements.size() > 0 ){
                    ps = (PreparedStatement)statements.remove(0);
                }
            }
        }

        return ps;
    }


    /**
     * returns a pooled preparedstatement to the pool
     * @param ps a pooled prepared statement
     */
    public void returnPooledStatement( JRunPreparedStatement ps ){
        // The SQL text of the wrapper is the key, so statements for the same SQL on different
        // connections share one list.
        ArrayList statements = null;

        if( info.getPoolStatements() ){
            // The map is locked across the check and insert, so two threads returning the same new
            // SQL cannot each create a list and lose one.
            synchronized(preparedStatementPool){
                if(preparedStatementPool.containsKey(ps.getSQL())){
                    statements = (ArrayList)preparedStatementPool.get(ps.getSQL());
                }
                else{
                    statements = new ArrayList();
                    preparedStatementPool.put(ps.getSQL(),statements);
                }
            }

            // The native statement is stored rather than the JRunPreparedStatement wrapper.
            synchronized(statements){
                statements.add(ps.getNativePreparedStatement());
            }
        }
        else{
            // With statement pooling off, the native statement is closed at once.
            closeStatement(ps.getNativePreparedStatement());
        }
    }


    /**
     * removes all statements corresponding to a given connection
     * @param con Connection
     */
    public void cleanPooledStatements( Connection con ) throws SQLException{

        // Nothing to clean when statement pooling is off, since returnPooledStatement then closes
        // statements instead of keeping them.
        if( !info.getPoolStatements() ) return;

        // The map values and each list are copied before scanning, so statements added or removed
        // by other threads cannot disturb the loops.
        Object[] prepStatementSets = preparedStatementPool.values().toArray();
        int setLength = prepStatementSets.length;

        for(int i = 0 ; i < setLength ; i++)
        {
            ArrayList statementList = (ArrayList)prepStatementSets[i];
            ArrayList statementListCopy;
            // The copy is taken under the list lock, so it reflects a consistent moment in that
            // list.
            synchronized(statementList){ statementListCopy = new ArrayList(statementList); }

            int listLength = statementListCopy.size();
            for(int n = 0 ; n < listLength ; n++)
            {
                PreparedStatement ps = (PreparedStatement)statementListCopy.get(n);
                Connection thisCon = null;

                try{
                    // The owning connection decides which statements belong to con.
                    thisCon = ps.getConnection();
                }
                catch(SQLException e){
                    getLogger().logError(RB.getString(JDBCPool.class,
                                                      "JDBCPool.errorCleaningStatementPool",
                                                      getPoolname()) + " "+e.getMessage());
                    // A failure stops the whole cleaning pass; lists not yet scanned keep their
                    // statements.
                    throw e;
                }
                // Matching statements are only removed from the pool here, not closed. The remove
                // is done on the live list under its lock.
                if(con.equals(thisCon)) synchronized(statementList){ statementList.remove(ps); }
            }

            // The copy held only references, so clearing it leaves the pooled statements
            // untouched.
            statementListCopy.clear();
        }

    }


    /**
     * returns the number of statement sets in the
     * prepared statement pool
     * @return int number of statement sets
     */
    public int numStatementPools(){
        // Counts distinct SQL strings ever pooled, including those whose lists are now empty.
        return preparedStatementPool.size();
    }


    /**
     * requests the number of prepared statements available for a given SQL string
     * @return int
     */
    public int numPooledStatements(String sql){
        // Reads the list size without taking its lock, so the value may already be stale when
        // returned.
        int num = 0;

        if( preparedStatementPool.containsKey(sql) ){
            ArrayList statements = (ArrayList)preparedStatementPool.get(sql);
            num = statements.size();
        }

        return num;
    }


    /**
     * close unbinds the DataSource, takes down all connections and closes the pool
     */
    public void closeAllResources() {
        // The data source is unbound before the connections are torn down, so JNDI lookups stop
        // finding it first.
        undeployDataSource();
        super.closeAllResources();
    }

    /**
     * Closes in dependency order: result set, then statement, then connection. Null arguments are
     * skipped and close errors ignored.
     */
    public static void closeResources(Connection con,
                                      Statement statement,
                                      ResultSet resultset) {
       closeResultSet(resultset);
       closeStatement(statement);
       closeConnection(con);
   }

   /**
    * Same as the three-argument version but leaves the connection open, as validate needs for a
    * pooled connection.
    */
   public static void closeResources(Statement statement,
                                     ResultSet resultSet) {
       closeResultSet(resultSet);
       closeStatement(statement);
   }

   /**
    * A null connection is ignored and SQLExceptions from close are swallowed, so cleanup code can
    * call this unconditionally.
    */
   public static void closeConnection(Connection con) {
       try {
           if (con != null)
               con.close();
       }
       catch (SQLException e) { /* ignored */}
   }

   /**
    * Used both for cleanup and for discarding native statements when statement pooling is off;
    * errors are ignored.
    */
   public static void closeStatement(Statement statement) {
       try {
           if (statement != null)
               statement.close();
       }
       catch (SQLException e) { /* ignored */}
   }

   /**
    * Null result sets are allowed, which validate relies on, since its result set is never set.
    */
   public static void closeResultSet(ResultSet rs) {
       try {
           if (rs != null)
               rs.close();
       }
       catch (SQLException e) { /* ignored */}
   }

}
