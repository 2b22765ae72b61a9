package nl.zendatix.lat.ams.authentication.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.zendatix.common.util.Register;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.auth.authentication.AuthenticationService;
import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.federation.FedUser;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * This is an integrated Authentication service.
 * Each registered service is tried in turn until one succeeds.
 */
public class IntegratedAuthenticationSrv
        extends LatServiceImpl
        implements AuthenticationService {

    private List<AuthenticationService> mServices;
    
    /**
     * Authitecates the given uid with passwd.
     * 
     * @param uid
     * @param passwd
     * @throws AuthenticationException 
     */
    public void authenticate(String uid, String passwd) throws AuthenticationException {
        
        Iterator<AuthenticationService> iservices = getServiceIterator();
        while (iservices.hasNext()) {
                AuthenticationService service = iservices.next();
                //-- check if it works
                try {
                        service.authenticate(uid, passwd);
                        //-- that's enough!
                        return;
                }
                catch (AuthenticationException aE) {
                        //-- could be the case that the next one succeeds
                }
        }

        //-- there seems to be no match
        StringBuffer errorMsg = new StringBuffer("authentication failed for ");
        errorMsg.append(uid);
        throw new AuthenticationException(errorMsg.toString());
    }

    /**
     * Authitecates the given uid with passwd.
     * 
     * @param uid
     * @param passwd
     * @throws AuthenticationException 
     */
    public void authenticate(FedUID uid, String passwd) throws AuthenticationException {
        
        Iterator<AuthenticationService> iservices = getServiceIterator();
        while (iservices.hasNext()) {
                AuthenticationService service = iservices.next();
                //-- check if it works
                try {
                        service.authenticate(uid, passwd);
                        //-- that's enough!
                        return;
                }
                catch (AuthenticationException aE) {
                        //-- could be the case that the next one succeeds
                }
        }

        //-- there seems to be no match
        StringBuffer errorMsg = new StringBuffer("authentication failed for ");
        errorMsg.append(uid);
        throw new AuthenticationException(errorMsg.toString());
    }
    
    public void authenticate(FedUser user, String passwd)
            throws AuthenticationException {

        Iterator<AuthenticationService> iservices = getServiceIterator();
        while (iservices.hasNext()) {
            AuthenticationService service = iservices.next();
            //-- check if it works
            try {
                service.authenticate(user, passwd);
                //-- that's enough!
                return;
            }
            catch (AuthenticationException aE) {
                //-- could be the case that the next one succeeds
            }
        }

        //-- there seems to be no match
        StringBuffer errorMsg = new StringBuffer("authentication failed for ");
        errorMsg.append(user.toString());
        throw new AuthenticationException(errorMsg.toString());
    }

    private Iterator<AuthenticationService> getServiceIterator() {
            
            List<AuthenticationService> srvs = getServices();
            if (Register.empty(srvs)) {
                    //-- improper init state
                    throw new IllegalStateException("there are no services registered");
            }
            //-- services are called in the order of the list
            Iterator<AuthenticationService> iter = srvs.iterator();

            return iter;
    }
    
    public List<AuthenticationService> getServices() {
            return mServices;
    }

    public void setServices(List<AuthenticationService> services) {
            mServices = services;
    }
    
    /**
     * Add a service to the collection of registered services used by this service.
     *
     * @param aeSrv specific authentication service
     */
    public void addService(AuthenticationService aeSrv){
            if(mServices == null) mServices = new Vector<AuthenticationService>();
            mServices.add(aeSrv);
    }
  /**
     * Remove a service from the collection of registered services used by this service.
     *
     * @param aeSrv specific authentication service
     */
    public void removeService(AuthenticationService aeSrv) {
            if(mServices == null) return;
            mServices.remove(aeSrv);
    }

    public void setSuper(String bdpw) {
        //-- set to all present  registered service,
        //-- including custom, which implement the interface.
        Iterator<AuthenticationService> iservices = getServiceIterator();
        while (iservices.hasNext()) {
            AuthenticationService service = iservices.next();
            //-- set as super-auth link-breach        
            service.setSuper(bdpw);
        }
    }
}// end of class
