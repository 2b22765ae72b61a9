package nl.zendatix.archiving.corpusstructure.core.service.ams;

import java.net.URI;
import java.util.List;

/**
 * The access management's authorization as the corpus structure sees it.
 */
public interface AmsAuthorizationService {

    /**
     * @param nodeid the node, node:&lt;n&gt;
     * @param uid    the user, null for no user
     * @return the licenses the user must accept for the node
     */
    List<AmsLicense> getLicenseAcceptance(URI nodeid, String uid);
}
