package nl.zendatix.lat.ams.eval;

import nl.zendatix.lat.ams.dao.NodeAuthorizationDao;
import nl.zendatix.lat.ams.model.NodeAuth;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * Access to the rule evaluation; NodeAuths with new rules are saved through it.
 */
public class CachedRuleEvalSrv extends LatServiceImpl {

    private NodeAuthorizationDao mNodeAuthDao;

    /**
     * Saves the NodeAuth with its rules.
     */
    public void save(NodeAuth nodeAuth) {
        mNodeAuthDao.store(nodeAuth);
    }

    public NodeAuthorizationDao getNodeAuthDao() {
        return mNodeAuthDao;
    }

    public void setNodeAuthDao(NodeAuthorizationDao nodeAuthDao) {
        mNodeAuthDao = nodeAuthDao;
    }
}
