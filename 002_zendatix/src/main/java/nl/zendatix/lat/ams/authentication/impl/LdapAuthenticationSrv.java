package nl.zendatix.lat.ams.authentication.impl;

import lana.auth.ArchiveUserAuthAPI;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.auth.authentication.AuthenticationService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To authenticate against archive LDAP-server AMS delegates
 * to a DAMLR auth-API.
 */
public class LdapAuthenticationSrv
        extends AbstractAuthenticationSrv
        implements AuthenticationService {

    private static final Log LOG = LogFactory.getLog(LdapAuthenticationSrv.class);

    /*** local 'Dependencies' */

    /** ldap connection, AMS is agnostic concerning the used lib */
    private ArchiveUserAuthAPI mDamlrLdapApi;

    /**
     * Authenticates the <code>uid</code> for given <code>passwd</code>.
     *
     * @param uid the federate id of the user to authenticated
     * @param passwd the candidate password to be checked
     *
     * @throws AuthenticationException if the passwd does not match with user given by uid
     * @throws AuthenticationException if no such user uid
     */
    @Override
    protected void checkAuth(String uid, String passwd) {
        try {
            LOG.info("authenticating user against ldap(authApiImpl), uid: " + uid);
            //-- make sure that given password filled (NOT EMPTY)
            //-- try to connect (anonymously) --> suceeds, this time w/o empty passwd
            if (Text.empty(passwd)) {
                throw new AuthenticationException("checks with empty password are not allowed");
            }

            getDamlrLdapApi().authenticate(uid, passwd);
        }
        catch (lana.auth.AuthenticationException aE) {
            //-- wrap the auth-srv exception
            // TODO: refactor check bool return of user to exception 
            throw new AuthenticationException(aE.getMessage(), aE.getCause());
        }
    }

    public ArchiveUserAuthAPI getDamlrLdapApi() {
        return mDamlrLdapApi;
    }

    public void setDamlrLdapApi(ArchiveUserAuthAPI authApi) {
        mDamlrLdapApi = authApi;
    }
}// end of class
