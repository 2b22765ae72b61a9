package nl.zendatix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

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
