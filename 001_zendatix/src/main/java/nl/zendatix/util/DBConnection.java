package nl.zendatix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One database connection, opened from a "jdbc:" URL through the DriverManager
 * or else from the JNDI name of a DataSource. A failed open shows as getStatus() false.
 */
public class DBConnection {

    private static Logger _logger = LoggerFactory.getLogger(DBConnection.class.getName());

    private Connection con = null;

    private final String owner;

    /**
     *@param dbName    jdbc URL or JNDI name of a DataSource
     *@param user      login, or null to use the one in the URL or DataSource
     *@param password  password, or null
     *@param owner     label for log messages
     */
    public DBConnection(String dbName, String user, String password, String owner) {
        this.owner = owner;
        try {
            if (dbName.startsWith("jdbc:")) {
                con = user == null ? DriverManager.getConnection(dbName)
                        : DriverManager.getConnection(dbName, user, password);
            } else {
                DataSource ds = (DataSource) new InitialContext().lookup(dbName);
                con = user == null ? ds.getConnection() : ds.getConnection(user, password);
            }
        } catch (Exception e) {
            _logger.error(owner + ": cannot connect to " + dbName + ": " + e);
            con = null;
        }
    }

    public Connection getConnection() {
        return con;
    }

    public boolean getStatus() {
        return con != null;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** all rows of a query with the given parameters, empty on error */
    public List<Object[]> rows(String sql, Object... params) {
        List<Object[]> result = new ArrayList<Object[]>();
        if (con == null) {
            return result;
        }
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                result.add(row);
            }
        } catch (SQLException e) {
            _logger.error(owner + ": SQL error: " + e + " in: " + sql);
        }
        return result;
    }

    /** number of rows changed by a statement with the given parameters, -1 on error */
    public int update(String sql, Object... params) {
        if (con == null) {
            return -1;
        }
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            _logger.error(owner + ": SQL error: " + e + " in: " + sql);
            return -1;
        }
    }

    public void close() {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {
                _logger.warn(owner + ": error closing connection: " + e);
            }
            con = null;
        }
    }
}
