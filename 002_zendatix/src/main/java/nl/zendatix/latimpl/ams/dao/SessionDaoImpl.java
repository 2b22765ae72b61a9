/*
 * Stores single sign on sessions as rows of sso_session and answers which user owns a session.
 * Writes go through the private update helper, which binds its string arguments to the statement's
 * placeholders in order; reads use their own statements. No state is kept between calls, since
 * each one takes its own connection.
 */
package nl.zendatix.latimpl.ams.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.zendatix.lat.ams.dao.SessionDao;
import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.latimpl.dao.JdbcDao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the single sign on sessions in the sso_session table.
 */
public class SessionDaoImpl extends JdbcDao implements SessionDao {

    private static final Log LOG = LogFactory.getLog(SessionDaoImpl.class);

    public void addSession(String session, String username, String application, String host) {
        // The created column is not written here, yet printSessions reads it and orders by it.
        update("INSERT INTO sso_session (session, username, application, host) VALUES (?,?,?,?)",
                session, username, application, host);
    }

    /** nothing to do: every call takes its own connection from the data source */
    public void close() {
    }

    /** nothing to do: every call takes its own connection from the data source */
    public void connect() {
    }

    public void deleteSessionFromDB(String username) {
        // Removes every session of the user, across all applications and hosts.
        update("DELETE FROM sso_session WHERE username = ?", username);
    }

    public String getUserIdFromSessionDB(String session) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT username FROM sso_session WHERE session = ?")) {
            ps.setString(1, session);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown session yields an empty string, not null; if several rows share the
                // session, the first row returned is used.
                return rs.next() ? rs.getString(1) : "";
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read session " + session, e);
        }
    }

    public void printSessions() {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT session, username, application, host, created FROM sso_session ORDER BY created");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Logs one line per session at info level, oldest first.
                LOG.info(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4)
                        + " " + rs.getTimestamp(5));
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read the sessions", e);
        }
    }

    private void update(String sql, String... values) {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // The i-th value binds to placeholder i+1, so values must follow the column order
                // in the SQL: addSession's four values fill session, username, application and
                // host.
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataSourceException("could not update the sessions", e);
        }
    }
}
