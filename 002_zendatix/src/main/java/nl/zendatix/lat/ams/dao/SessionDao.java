package nl.zendatix.lat.ams.dao;

/**
 * Keeps the single sign on sessions.
 */
public interface SessionDao {

    void addSession(String session, String username, String application, String host);

    void close();

    void connect();

    void deleteSessionFromDB(String username);

    /**
     * @return the user of the session, "" if the session is unknown
     */
    String getUserIdFromSessionDB(String session);

    void printSessions();
}
