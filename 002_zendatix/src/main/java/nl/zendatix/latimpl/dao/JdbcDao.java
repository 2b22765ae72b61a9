package nl.zendatix.latimpl.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

import nl.zendatix.lat.dao.DataSourceException;

/**
 * Base of the DAOs that keep their data in the access-management database.
 */
public abstract class JdbcDao {

    private DataSource mDataSource;

    protected Connection getConnection() {
        try {
            return mDataSource.getConnection();
        } catch (SQLException e) {
            throw new DataSourceException("no connection to the ams database", e);
        }
    }

    /** sets a parameter that may be null */
    protected static void setInt(PreparedStatement ps, int i, Integer value) throws SQLException {
        ps.setObject(i, value, Types.INTEGER);
    }

    /** sets a parameter that may be null */
    protected static void setDate(PreparedStatement ps, int i, Date value) throws SQLException {
        ps.setTimestamp(i, value == null ? null : new Timestamp(value.getTime()));
    }

    /** the Date of a column that may be null */
    protected static Date toDate(Timestamp value) {
        return value == null ? null : new Date(value.getTime());
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
}
