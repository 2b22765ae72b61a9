/*
 * Passes session bookkeeping to the injected SessionDao, but first drops session ids and user
 * names that fail isSane. Adding or deleting with such a value then does nothing, and the user
 * lookup returns an empty string without querying.
 */
package nl.zendatix.lat.ams.authentication.impl;

import nl.zendatix.lat.ams.dao.SessionDao;
import nl.zendatix.lat.auth.authentication.SsoService;
import nl.zendatix.latimpl.core.LatServiceImpl;

public class SsoSrv extends LatServiceImpl implements SsoService {
    
    private SessionDao mSessionDao;
    
    public void addSession(String session, String username, String application, String host) {
        
        //-- at least sane
        if (!isSane(username) || !isSane(session)) {
            return;
        }

        mSessionDao.addSession(session, username, application, host);
    }
    
    @Deprecated
    public void close() {
        
        mSessionDao.close();
    }
    
    @Deprecated
    public void connect() {
        
        mSessionDao.connect();
    }
    
    public void deleteSessionFromDB(String username) {
        
        if (!isSane(username)) {
            return;
        }

        mSessionDao.deleteSessionFromDB(username);
    }
    
    public String getUserIdFromSessionDB(String session) {
        
        if (!isSane(session)) {
            return new String("");
        }

        return mSessionDao.getUserIdFromSessionDB(session);
    }
    
    public void printSessions() {
        
        mSessionDao.printSessions();
    }
    
    /**
     * Rejects any text containing a single quote or a backslash, so "o'neil" fails and "oneil"
     * passes. Null passes and is forwarded as is.
     */
    public boolean isSane(String what) {

      // null counts as sane
      if(what == null) {
        return true;
      }
      
      // looks for single quotes
      if(what.indexOf("'") != -1)
      {
        return false;

      }

      // looks for escape characters
      final String escape = "\\";
      if(what.indexOf(escape) != -1) 
      {
        return false;
      }
      
      return true;
    }

    public SessionDao getSessionDao() {
        return mSessionDao;
    }

    public void setSessionDao(SessionDao sessionDao) {
        mSessionDao = sessionDao;
    }

}// end of class
