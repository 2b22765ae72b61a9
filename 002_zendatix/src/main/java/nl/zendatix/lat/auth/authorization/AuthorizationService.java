package nl.zendatix.lat.auth.authorization;

import java.util.List;

import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.fabric.NodeID;

/**
 * Decides what a user has to do to access a node.
 */
public interface AuthorizationService {

    /**
     * @param user the user, null for no user
     * @return the licenses of the node that the user must accept
     */
    List<NodeLicense> getLicenseAcceptance(NodeID nodeID, LatUser user);
}
