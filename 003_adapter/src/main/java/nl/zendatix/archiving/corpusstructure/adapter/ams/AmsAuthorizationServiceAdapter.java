/*
 * Translates a license-acceptance lookup from a node URI and user id into the LAT authorization
 * service's NodeID and LatUser types. It then wraps each returned license so callers see only the
 * core AmsLicense interface. The node URI is converted through AdapterUtils and the user is
 * resolved by the principal service. The resulting licenses are adapted in the order the
 * authorization service returns them.
 */
package nl.zendatix.archiving.corpusstructure.adapter.ams;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import nl.zendatix.archiving.corpusstructure.adapter.utils.AdapterUtils;
import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsAuthorizationService;
import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsLicense;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.auth.authorization.AuthorizationService;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.fabric.NodeID;
import nl.zendatix.latimpl.fabric.NodeIDImpl;

public class AmsAuthorizationServiceAdapter implements AmsAuthorizationService {

    private final AuthorizationService authorizationService;
    private final PrincipalService principalService;

    public AmsAuthorizationServiceAdapter(AuthorizationService authorizationService, PrincipalService principalService) {
        this.authorizationService = authorizationService;
        this.principalService = principalService;
    }

    @Override
    public List<AmsLicense> getLicenseAcceptance(URI nodeid, String uid) {
        final NodeID nodeID = new NodeIDImpl(AdapterUtils.toNodeId(nodeid));
        // A null uid yields a null user, which is passed on unchanged to the authorization
        // service.
        final LatUser user = getLatUser(uid);

        final List<NodeLicense> licenses = authorizationService.getLicenseAcceptance(nodeID, user);

        // Presized to the source list; each NodeLicense contributes only its License, wrapped so
        // AmsLicenseServiceAdapter can later unwrap it.
        final List<AmsLicense> result = new ArrayList<>(licenses.size());
        for (NodeLicense license : licenses) {
            result.add(new AmsLicenseAdapter(license.getLicense()));
        }

        return result;

    }

    private LatUser getLatUser(String uid) {
        if (uid == null) {
            return null;
        }
        return principalService.getUser(uid);
    }

}
