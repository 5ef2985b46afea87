package jrun.sql;

import java.sql.PreparedStatement;

public class JRunPreparedStatement {
    public String getSQL() { throw new UnsupportedOperationException("skeleton"); }
    public PreparedStatement getNativePreparedStatement() { throw new UnsupportedOperationException("skeleton"); }
    public JRunPreparedStatement() {}
}
