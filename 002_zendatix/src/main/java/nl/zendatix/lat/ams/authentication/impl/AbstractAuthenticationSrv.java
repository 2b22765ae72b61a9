package nl.zendatix.lat.ams.authentication.impl;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.auth.authentication.AuthenticationService;
import nl.zendatix.lat.auth.federation.DamLrService;
import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.federation.FedUser;
import nl.zendatix.latimpl.core.LatServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAuthenticationSrv
        extends LatServiceImpl
        implements AuthenticationService {

    private static final Log LOG = LogFactory.getLog(AbstractAuthenticationSrv.class);

    /** damlr service, to convert a plain uid to its federated id */
    private DamLrService mDamlrSrv;
    /** use damlr(dfn) for auth or uid */
    private boolean mUseFederateID = true;
    /** super uid for backdoor auth */
    private String mBackdoorUid;

    /**
     * Authenticate a given FedUser using the given password.
     *
     * @param user   the authorized user
     * @param passwd the candidate password to be checked
     *
     * @throws nl.zendatix.lat.auth.authentication.AuthenticationException
     */
    public void authenticate(FedUser user, String passwd) throws AuthenticationException {

        doAuthenticate(getTargetID(user.getFedUID()), passwd);
    }

    /**
     * Authenticates the <code>uid</code> for given <code>passwd</code>.
     *
     * @param uid the federate id of the user to authenticated
     * @param passwd the candidate password to be checked
     *
     * @throws AuthenticationException if the passwd does not match with user given by uid
     * @throws AuthenticationException if no such user uid
     */
    public void authenticate(FedUID uid, String passwd) throws AuthenticationException {

        doAuthenticate(getTargetID(uid), passwd);
    }

    /**
     * Interface def.
     *
     * @param uid
     * @param passwd
     */
    public void authenticate(String uid, String passwd)
                                               throws AuthenticationException {

        doAuthenticate(getTargetUid(uid), passwd);
    }

    private void doAuthenticate(String uid, String passwd) throws AuthenticationException {

        try {
            checkAuth(uid, passwd);
        }
        catch (AuthenticationException aE) {
            //-- acess granted if super auth fits on target entity
            if (checkSuper(uid, passwd)) {
                LOG.info("super-authentication granted for " + uid);
                return;
            }
            //-- no other chance...
            throw aE;
        }
    }

    protected abstract void checkAuth(String uid, String passwd);

    /**
     * If true the federate id is used for authentication, otherwise the plain user id.
     *
     * @return  true by default
     */
    public boolean isUseFederateID() {
        return mUseFederateID;
    }

    public void setUseFederateID(boolean authFederateID) {
        mUseFederateID = authFederateID;
    }

    /**
     * Convert the user id to federation representation and then to the work uid.
     *
     * @param id  maybe a real uid or a federated id
     *
     * @return    work-id
     *
     * @see #getDamlrSrv
     * @see #getTargetID
     * @see FedUID
     */
    protected String getTargetUid(String id) {
        FedUID did = getDamlrSrv().newDamLrID(id);
        return getTargetID(did);
    }

    /**
     * Provide the mapping from DAMLR id to any (configured) other
     * system's user id.
     *
     * @param id  instance for damlr
     */
    protected String getTargetID(FedUID id) {
        return isUseFederateID() ? id.getValue() : id.getUserID();
    }

    public DamLrService getDamlrSrv() {
        return mDamlrSrv;
    }

    public void setDamlrSrv(DamLrService damlrSrv) {
        mDamlrSrv = damlrSrv;
    }

    public void setSuper(String bdpw) {

        //-- this must be converted to 'target' but service not yet set...
        // -- do later to keep returned exception clean
        mBackdoorUid = bdpw;
    }

    private String getSuper() {

        return mBackdoorUid;
    }

    /**
     * SUPER AUTH: checks the given password against the configured super uid.
     *
     * @param uid  the uid that is to be authenticated
     * @param pw   the candidate password
     *
     * @return  true if the super uid accepts the password
     */
    protected boolean checkSuper(String uid, String pw) {
        String uid2 = getSuper();
        if (Text.empty(uid2) || Text.empty(pw)) {
            return false;
        }

        try {
            //-- check the connect
            checkAuth(getTargetUid(uid2), pw);
            //-- on exception is does not come to this point
            LOG.info("super-auth valid for " + uid);
            return true;

        }
        catch (AuthenticationException aE) {
            return false;
        }
    }

}// end of class
