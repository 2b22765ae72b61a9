/*
 * Immutable group principal: the numeric id plus the uid, parsed into a FedUID once at
 * construction.
 */
package nl.zendatix.latimpl.auth.principal;

import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.principal.LatGroup;

/**
 * A group as kept in the principal table.
 */
public class LatGroupImpl implements LatGroup {

    private final Integer mID;
    private final FedUID mFedUID;

    public LatGroupImpl(Integer id, String uid) {
        mID = id;
        mFedUID = new FedUID(uid);
    }

    public Integer getID() {
        return mID;
    }

    public FedUID getFedUID() {
        return mFedUID;
    }

    @Override
    public String toString() {
        // Prints for example Group[5, staff@home], with the FedUID in its joined form.
        return "Group[" + mID + ", " + mFedUID + "]";
    }
}
