package nl.zendatix.lat.auth.authentication;

import nl.zendatix.lat.core.LatService;

/**
 * Single sign on: the sessions of the logged in users.
 */
public interface SsoService extends LatService {

    void addSession(String session, String username, String application, String host);

    void deleteSessionFromDB(String username);

    String getUserIdFromSessionDB(String session);

    void printSessions();

    boolean isSane(String what);
}
