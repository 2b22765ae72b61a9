/*
 * Implements the archive objects database interface as a stateless bean that forwards every call
 * to a freshly built ArchiveObjectsDBImpl. Each method obtains its own delegate from getAodb,
 * passes its arguments through unchanged and returns the delegate's result. The try-with-resources
 * block then closes that delegate. The only shared state is the injected settings, which supply
 * the JNDI name for each new delegate. No call order is required because no delegate outlives the
 * method that made it.
 */
package nl.zendatix.archiving.corpusstructure.adapter.db.ee;

import java.net.URI;
import java.nio.file.Path;
import java.sql.Timestamp;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;
import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDBImpl;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.util.OurURL;

/**
 * This class connects this web applications with the nl.zendatix.corpusstructure application
 */
@Stateless
public class EEArchiveObjectsDb implements ArchiveObjectsDB {
    
    /**
     * Injected by the container and read on every call through getAodb, so each delegate uses the
     * JNDI name the settings report at that moment.
     */
    @EJB
    private DatabaseSettings settings;


    /**
     * Builds a new delegate per call from the configured JNDI name, with the other two constructor
     * arguments passed as null; callers must close it, which every method here does through
     * try-with-resources.
     */
    private ArchiveObjectsDB getAodb(){
        return new ArchiveObjectsDBImpl(settings.getDatabaseJndiName(), null, null);
    }
    @Override
    public void setArchiveRoots(ArchiveAccessContext aac) {
        // The delegate is closed when this block ends, whether the call returns normally or
        // throws, so each call leaves nothing open behind it.
        try( final ArchiveObjectsDB aoDb = getAodb();){
            aoDb.setArchiveRoots(aac);
        }
    }

    @Override
    public ArchiveAccessContext getArchiveRoots() {
        // The result is computed before the implicit close runs, so the value returned was read
        // while the delegate was still open.
        try( final ArchiveObjectsDB aoDb = getAodb();){
           return aoDb.getArchiveRoots();
        }
    }

    @Override
    public boolean canWrite() {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.canWrite();
        }
    }

    @Override
    public OurURL getObjectURL(String id, int context) throws UnknownNodeException {
        // An UnknownNodeException from the delegate propagates to the caller only after the
        // delegate has been closed.
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectURL(id, context);
        }
     }

    @Override
    public OurURL getObjectURLForPid(String pid) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectURLForPid(pid);
        }
    }

    @Override
    public URI getObjectURI(String id) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectURI(id);
        }
    }

    /**
     * Each of the getObjectId overloads opens its own delegate and forwards to the delegate's
     * matching overload.
     */
    @Override
    public String getObjectId(OurURL url, int context) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectId(url, context);       
         }
    }

    @Override
    public String getObjectId(OurURL url) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectId(url);
        }
    }

    @Override
    public String getObjectForPID(String pid) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectForPID(pid);
        }
    }

    @Override
    public String getObjectId(URI uri) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectId(uri);
        }
    }

    /**
     * The array comes straight from the delegate, so an empty or null result is passed on
     * unchanged.
     */
    @Override
    public String[] getObjectsByChecksum(String checksum) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectsByChecksum(checksum);
        }
    }

    @Override
    public Timestamp getObjectTimestamp(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectTimestamp(nodeId);
        }
    }

    @Override
    public Timestamp getObjectFileTime(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectFileTime(nodeId);
        }
    }

    @Override
    public AccessInfo getObjectAccessInfo(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectAccessInfo(nodeId);
        }
    }

    @Override
    public long getObjectSize(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectSize(nodeId);
        }
    }

    @Override
    public String getObjectChecksum(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectChecksum(nodeId);
        }
    }

    @Override
    public String getObjectPID(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getObjectPID(nodeId);
        }
    }

    @Override
    public Path getLocalObjectPath(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getLocalObjectPath(nodeId);
        }
    }

    @Override
    public boolean isAccessible(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.isAccessible(nodeId);
        }
    }

    @Override
    public boolean isOnSite(String nodeId) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.isOnSite(nodeId);
        }
    }

    @Override
    public boolean hasReadAccess(String nodeid, String uid) throws UnknownNodeException {
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.hasReadAccess(nodeid, uid);
        }
    }

    /**
     * All four flags and the timestamp are forwarded as given; none are checked or defaulted here.
     */
    @Override
    public String[] getNewArchiveObjectsSince(Timestamp timestamp, boolean onsiteonly, boolean urlformat, boolean usefiletime) {
        try( final ArchiveObjectsDB aoDb = getAodb();){
           return aoDb.getNewArchiveObjectsSince(timestamp, onsiteonly, urlformat, usefiletime);
        }
    }

    /**
     * Left empty because the bean holds no delegate between calls; every method closes the
     * delegate it created.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean getStatus() {
        // Like every other method, a status check builds and closes its own delegate rather than
        // reusing one.
        try( final ArchiveObjectsDB aoDb = getAodb();){
            return aoDb.getStatus();
        }
    }
    
}
