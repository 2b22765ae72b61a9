package nl.zendatix.lat.auth.principal;

import nl.zendatix.lat.core.LatService;

/**
 * Finds users and groups.
 */
public interface PrincipalService extends LatService {

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no such user
     */
    LatUser getUser(String uid);

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no user with this id
     */
    LatUser getUser(Integer id);

    /**
     * @return the user or group, null if there is none with this id
     */
    LatPrincipal getPrincipal(Integer id);
}
