/*
 * Keeps serialized sessions in a database table whose name and columns come from init properties.
 * Each call opens a connection from the looked-up data source and closes it before returning.
 * Stored ids get the configured prefix, so purge deletes only rows under this prefix. init must
 * run first, since the data source and SQL pieces are null until then.
 */
package jrun.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Keeps sessions as rows (id, data) of a table, through the data source whose JNDI name is
 * the "JDBCDataSource" property. Ids carry a prefix naming the server and web application.
 */
public class JDBCSessionStorage implements SessionStorage {
    private DataSource dataSource;
    private String table, idColumn, dataColumn, prefix;

    public void init(Properties props) throws Exception {
        String name = props.getProperty("JDBCDataSource");
        if (name == null) {
            throw new IllegalArgumentException("JDBCSessionStorage needs the init-param JDBCDataSource");
        }
        dataSource = (DataSource) new InitialContext().lookup(name);
        table = props.getProperty("JDBCSessionTable");
        idColumn = props.getProperty("JDBCSessionIDColumn");
        dataColumn = props.getProperty("JDBCSessionDataColumn");
        prefix = props.getProperty("JDBCSessionIDPrefix");
    }

    public void destroy() {
    }

    public void store(String id, InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        // readFully blocks until exactly length bytes are read and throws EOFException if the
        // stream ends sooner.
        new DataInputStream(in).readFully(data);
        // Deleting first makes the insert a replace, so storing an id twice leaves one row.
        remove(id);
        update("INSERT INTO " + table + " (" + idColumn + ", " + dataColumn + ") VALUES (?, ?)", prefix + id, data);
    }

    public InputStream retrieve(String id) throws Exception {
        Connection con = dataSource.getConnection();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT " + dataColumn + " FROM " + table + " WHERE " + idColumn + " = ?");
            ps.setString(1, prefix + id);
            ResultSet rs = ps.executeQuery();
            // A missing row and a null data column both end in the IllegalStateException below.
            byte[] data = rs.next() ? rs.getBytes(1) : null;
            ps.close();
            if (data == null) {
                throw new IllegalStateException("no stored session " + id);
            }
            return new ByteArrayInputStream(data);
        } finally {
            con.close();
        }
    }

    public void remove(String id) throws Exception {
        update("DELETE FROM " + table + " WHERE " + idColumn + " = ?", prefix + id, null);
    }

    public void purge() throws Exception {
        // Backslash, percent and underscore in the prefix are escaped so LIKE matches them
        // literally. The prefix a_b becomes a\_b%, which matches a_b1 but not axb1.
        String pattern = prefix.replaceAll("([\\\\%_])", "\\\\$1") + "%";
        update("DELETE FROM " + table + " WHERE " + idColumn + " LIKE ? ESCAPE '\\'", pattern, null);
    }

    /**
     * Shared by store, remove and purge: id binds the first parameter and data, when non-null, the
     * second.
     */
    private void update(String sql, String id, byte[] data) throws Exception {
        Connection con = dataSource.getConnection();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setString(1, id);
            if (data != null) {
                ps.setBytes(2, data);
            }
            ps.executeUpdate();
            ps.close();
        } finally {
            con.close();
        }
    }
}
