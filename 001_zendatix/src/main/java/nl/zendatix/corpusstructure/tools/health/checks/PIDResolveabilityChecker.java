/*
 * Resolves handles through the Handle System client library and compares the first returned value
 * with a given URL. isHandleResolvable uses a HandleResolver that initResolver builds on first use
 * and keeps in a field for later calls. resolverTestAll reads the url and pid columns of onsite
 * archive objects and normalises each non-null PID with NodeIdUtils.standardizePID. Database
 * access goes through the DBConnection and CorpusStructureDB given to the constructor.
 */
package nl.zendatix.corpusstructure.tools.health.checks;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleResolver;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.MemCache;

import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.tools.health.CheckConfiguration;
import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIDResolveabilityChecker implements HealthCheck {
    
    private static Logger logger = LoggerFactory.getLogger(PIDResolveabilityChecker.class);
    
    private HandleResolver resolver = null;

    private DBConnection db;
    private CorpusStructureDB aoDb;
    
    public PIDResolveabilityChecker(DBConnection db, CorpusStructureDB aoDb) {
        this.db = db;
        this.aoDb = aoDb;
    }

    public void performCheck(CheckConfiguration configuration) {
        
    }
    
    private void resolverTestAll(Statement stmt) {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery("SELECT url, pid FROM archiveobjects WHERE onsite = true");
            while (rs.next()) {
                rs.getString("url");
   
                String pid = rs.getString("pid");
                if (pid != null) {
                    pid = NodeIdUtils.standardizePID(pid);
                }
            }
        } catch (SQLException ex) {
            // query failures are ignored
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                logger.error("Failed to close resultset.", ex);
            }
        }
    }
    
    private void resolveTransactions(String serverDir) {
    }
    
    /**
     * Returns true only when resolution yields at least one value and the data of the first value,
     * read as a string, equals url ignoring case. A HandleException is logged and gives false.
     * Only index 0 is compared, so a match in a later value still gives false.
     */
    private boolean isHandleResolvable(String handle, String url) {
        boolean result = false;
        
        if (resolver == null) {
            initResolver();
        } 
        
        try {
            final HandleValue[] handleValues = resolver.resolveHandle(handle);
            if (handleValues != null && handleValues.length > 0) {
                handleValues[0].getIndex();
                
                final String handleUrlValue = handleValues[0].getDataAsString();
                result = handleUrlValue.equalsIgnoreCase(url);
            }
        } catch (HandleException ex) {
            logger.error("", ex);
        }
        
        return result;
    }
    
    /**
     * Gives the resolver separate caches for ordinary and certified lookups, each capped at the
     * same maximum size, and sets its preferred protocol order.
     */
    private void initResolver() {
        int[] protos = {1, 2};
        MemCache cache1 = new MemCache();
        MemCache cache2 = new MemCache();
        cache1.setMaximumSize(16777216);
        cache2.setMaximumSize(16777216);
        resolver = new HandleResolver();
        
        resolver.setCache(cache1);
        resolver.setCertifiedCache(cache2);
        resolver.setPreferredProtocols(protos);
    }
    
}
