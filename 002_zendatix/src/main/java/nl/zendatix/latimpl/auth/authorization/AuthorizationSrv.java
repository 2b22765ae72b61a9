/*
 * Answers which licenses a user must accept for a node by filtering the node's licenses, taken
 * from the injected license service, down to the enabled ones.
 */
package nl.zendatix.latimpl.auth.authorization;

import java.util.ArrayList;
import java.util.List;

import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.ams.service.LicenseService;
import nl.zendatix.lat.auth.authorization.AuthorizationService;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.fabric.NodeID;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * Authorization by the licenses laid on the nodes.
 */
public class AuthorizationSrv extends LatServiceImpl implements AuthorizationService {

    private LicenseService mLicenseSrv;

    /**
     * The enabled licenses of the node: every user must accept them.
     */
    public List<NodeLicense> getLicenseAcceptance(NodeID nodeID, LatUser user) {
        // The user is never consulted, so every user, including a null one, gets the same list, in
        // the order the license service returned it; a node without licenses gives an empty list.
        List<NodeLicense> result = new ArrayList<NodeLicense>();
        for (NodeLicense nl : mLicenseSrv.getNodeLicenses(nodeID)) {
            if (nl.getLicense().isEnabled()) {
                result.add(nl);
            }
        }
        return result;
    }

    public LicenseService getLicenseSrv() {
        return mLicenseSrv;
    }

    public void setLicenseSrv(LicenseService licenseSrv) {
        mLicenseSrv = licenseSrv;
    }
}
