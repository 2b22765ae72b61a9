package nl.zendatix.lat.auth.federation;

/**
 * A federated user id: <code>userID@federateID</code>, or the plain user id if it has no federation.
 */
public class FedUID {

    private static final String SEP = "@";

    private final String mUserID;
    private final String mFederateID;

    /**
     * @param value a federated id; the part after the last '@' is the federation
     */
    public FedUID(String value) {
        int at = value.lastIndexOf(SEP);
        mUserID = at < 0 ? value : value.substring(0, at);
        mFederateID = at < 0 ? null : value.substring(at + 1);
    }

    public String getValue() {
        return mFederateID == null ? mUserID : mUserID + SEP + mFederateID;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getFederateID() {
        return mFederateID;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
