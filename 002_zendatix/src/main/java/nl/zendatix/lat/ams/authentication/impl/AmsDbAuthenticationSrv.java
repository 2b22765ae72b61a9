/*
 * Checks a password against the encrypted password stored for the user, which the principal
 * service loads from the database. AbstractAuthenticationSrv runs this check from doAuthenticate.
 * Every rejection surfaces as an AuthenticationException, which lets the parent fall back to its
 * super check. Both services must be set before the first check.
 */
package nl.zendatix.lat.ams.authentication.impl;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.auth.authentication.AuthenticationService;
import nl.zendatix.lat.auth.authentication.EncryptionService;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.dao.DataSourceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A basic authentication service for AMS users.
 */
public class AmsDbAuthenticationSrv
        extends AbstractAuthenticationSrv
        implements AuthenticationService {

    private static final Log LOG = LogFactory.getLog(AmsDbAuthenticationSrv.class);

    /**
     * Both fields are injected through the setters below and read in checkAuth; if either is
     * unset, the first check fails with a NullPointerException.
     */
    private PrincipalService mPrincipalSrv;
    private EncryptionService mEncryptionSrv;

    @Override
    protected void checkAuth(String uid, String passwd) {

        try {
            LOG.info("authenticating user against ams database, uid: " + uid);
            // An empty uid is rejected before any lookup, so no database access happens for it.
            if (Text.empty(uid)) {
                throw new AuthenticationException("uid expected!");
            }

            //-- make sure that given password filled (NOT EMPTY)
            if (Text.empty(passwd)) {
                throw new AuthenticationException("checks with empty password are not allowed");
            }

            LatUser user = mPrincipalSrv.getUser(uid);

            //-- check if the user has a password at all
            String pw = user.getPasswd();
            // An empty stored password marks the account as locked, so the check fails here for
            // any candidate and matches is never reached.
            if (Text.empty(pw)) {
                throw new AuthenticationException("user has no passwd <=> user is locked.");
            }

            //-- check passwords---- make plain passwd match registered crypted passwd
            if (!getEncryptionSrv().matches(pw, passwd)) {
                // The stored value is encrypted, so the comparison goes through the encryption
                // service rather than string equality, with the stored value passed first and the
                // candidate second.
                throw new AuthenticationException("password does not match");
            }
        }
        catch(DataSourceException dsE) {
            //-- some system problem while db access
            throw new AuthenticationException("could not load user by uid " + uid, dsE);
        }
    }

    /*** Spring setters */

    public PrincipalService getPrincipalSrv() {
        return mPrincipalSrv;
    }

    public void setPrincipalSrv(PrincipalService principalSrv) {
        mPrincipalSrv = principalSrv;
    }

    public EncryptionService getEncryptionSrv() {
        return mEncryptionSrv;
    }

    public void setEncryptionSrv(EncryptionService encryptionSrv) {
        mEncryptionSrv = encryptionSrv;
    }

}// end of class
