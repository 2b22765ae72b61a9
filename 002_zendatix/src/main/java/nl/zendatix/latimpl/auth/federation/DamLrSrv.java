package nl.zendatix.latimpl.auth.federation;

import nl.zendatix.lat.auth.federation.DamLrService;
import nl.zendatix.lat.auth.federation.FedUID;

/**
 * Makes federated ids: a plain uid gets the home federation, if one is set.
 */
public class DamLrSrv implements DamLrService {

    private String mFederateID;

    public FedUID newDamLrID(String id) {
        if (mFederateID == null || new FedUID(id).getFederateID() != null) {
            return new FedUID(id);
        }
        return new FedUID(id + "@" + mFederateID);
    }

    public String getFederateID() {
        return mFederateID;
    }

    /**
     * @param federateID the federation of the plain uids, none by default
     */
    public void setFederateID(String federateID) {
        mFederateID = federateID;
    }
}
