package jrun.sql.pool;
import solberel.util.MetaDataException;

import java.io.*;
import java.net.*;
import java.util.*;
import java.lang.reflect.*;
import java.security.*;
import java.rmi.*;
import java.sql.*;
import javax.sql.*;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.servlet.jsp.*;
import javax.servlet.jsp.tagext.*;
import javax.management.*;
import javax.naming.*;
import org.xml.sax.*;
import javax.transaction.xa.*;
import jrun.appclient.*;
import jrun.connector.*;
import jrun.deployment.*;
import jrun.ea.*;
import jrun.ea.metadata.*;
import jrun.ejb.*;
import jrun.j2ee.*;
import jrun.j2ee.metadata.*;
import jrun.jsp.*;
import jrun.jsp.compiler.*;
import jrun.jsp.runtime.*;
import jrun.naming.*;
import jrun.security.*;
import jrun.servlet.*;
import jrun.servlet.file.*;
import jrun.servlet.http.*;
import jrun.servlet.io.*;
import jrun.servlet.jrpp.*;
import jrun.servlet.metadata.*;
import jrun.servlet.metadata.jrunweb.*;
import jrun.servlet.network.*;
import jrun.servlet.security.*;
import jrun.servlet.session.*;
import jrun.sql.*;
import solberel.cluster.*;
import solberel.compiler.*;
import solberel.kernel.*;
import solberel.kernel.metadata.*;
import solberel.license.*;
import solberel.logger.*;
import solberel.metrics.*;
import solberel.pool.*;
import solberel.resource.*;
import solberel.scheduler.*;
import solberel.service.*;
import solberel.util.*;
import solberel.xml.*;

public class JDBCPoolMetaData extends PoolMetaData {
    public void init() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    public String getName() { throw new UnsupportedOperationException("skeleton"); }
    public String getJNDIName() { throw new UnsupportedOperationException("skeleton"); }
    public String getDbname() { throw new UnsupportedOperationException("skeleton"); }
    public String getDriver() { throw new UnsupportedOperationException("skeleton"); }
    public String getURL() { throw new UnsupportedOperationException("skeleton"); }
    public String getUserName() { throw new UnsupportedOperationException("skeleton"); }
    public String getPassword() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isEncrypted() { throw new UnsupportedOperationException("skeleton"); }
    public String getEncryptionClass() { throw new UnsupportedOperationException("skeleton"); }
    public int getIntIsolationLevel() throws MetaDataException { throw new UnsupportedOperationException("skeleton"); }
    public boolean isNativeResults() { throw new UnsupportedOperationException("skeleton"); }
    public String getTransactionDomain() { throw new UnsupportedOperationException("skeleton"); }
    public String getInitialConnectionSql() { throw new UnsupportedOperationException("skeleton"); }
    public void setInitialConnectionSql(String sql) { throw new UnsupportedOperationException("skeleton"); }
    public String getInitialPoolSql() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isCacheEnabled() { throw new UnsupportedOperationException("skeleton"); }
    public int getCacheSize() { throw new UnsupportedOperationException("skeleton"); }
    public long getCacheRefreshInterval() { throw new UnsupportedOperationException("skeleton"); }
    public boolean isDisablePooling() { throw new UnsupportedOperationException("skeleton"); }
    public boolean getPoolStatements() { throw new UnsupportedOperationException("skeleton"); }
    public void setPoolStatements(boolean pool) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isRemoveOnExceptions() { throw new UnsupportedOperationException("skeleton"); }
    public int getPoolRetry() { throw new UnsupportedOperationException("skeleton"); }
    public Iterator getConnectionArguments() { throw new UnsupportedOperationException("skeleton"); }
    public String getValidationQuery() { throw new UnsupportedOperationException("skeleton"); }
    public JDBCPoolMetaData() {}
}
