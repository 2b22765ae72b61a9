package nl.zendatix.lat.auth.authentication;

import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.federation.FedUser;
import nl.zendatix.lat.core.LatService;

/**
 * Checks a user's password.
 */
public interface AuthenticationService extends LatService {

    void authenticate(String uid, String passwd) throws AuthenticationException;

    void authenticate(FedUID uid, String passwd) throws AuthenticationException;

    void authenticate(FedUser user, String passwd) throws AuthenticationException;

    /**
     * @param uid the super uid whose password opens every user
     */
    void setSuper(String uid);
}
