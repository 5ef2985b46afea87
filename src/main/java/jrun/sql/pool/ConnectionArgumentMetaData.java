package jrun.sql.pool;

public class ConnectionArgumentMetaData {
    public String getArgumentName() { throw new UnsupportedOperationException("skeleton"); }
    public String getArgumentValue() { throw new UnsupportedOperationException("skeleton"); }
    public ConnectionArgumentMetaData() {}
}
