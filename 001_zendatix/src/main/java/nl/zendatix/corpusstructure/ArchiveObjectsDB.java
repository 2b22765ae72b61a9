package nl.zendatix.corpusstructure;

import java.net.URI;
import java.nio.file.Path;
import java.sql.Timestamp;

import nl.zendatix.util.OurURL;

/**
 * Read access to the archive objects of an archive: node ids, URLs, PIDs and file data.
 */
public interface ArchiveObjectsDB extends AutoCloseable {

    void setArchiveRoots(ArchiveAccessContext aac);

    ArchiveAccessContext getArchiveRoots();

    boolean canWrite();

    /** URL of the object in the given access context, null if the object has no URL */
    OurURL getObjectURL(String id, int context) throws UnknownNodeException;

    OurURL getObjectURLForPid(String pid) throws UnknownNodeException;

    /** URI of the object in table context, null if unknown */
    URI getObjectURI(String id) throws UnknownNodeException;

    String getObjectId(OurURL url, int context);

    /** node id of the URL, null if unknown */
    String getObjectId(OurURL url);

    String getObjectForPID(String pid);

    /** node id of a table context URI, null if unknown */
    String getObjectId(URI uri);

    String[] getObjectsByChecksum(String checksum);

    /** crawl time */
    Timestamp getObjectTimestamp(String nodeId) throws UnknownNodeException;

    Timestamp getObjectFileTime(String nodeId) throws UnknownNodeException;

    AccessInfo getObjectAccessInfo(String nodeId) throws UnknownNodeException;

    long getObjectSize(String nodeId) throws UnknownNodeException;

    String getObjectChecksum(String nodeId) throws UnknownNodeException;

    String getObjectPID(String nodeId) throws UnknownNodeException;

    Path getLocalObjectPath(String nodeId) throws UnknownNodeException;

    boolean isAccessible(String nodeId) throws UnknownNodeException;

    boolean isOnSite(String nodeId) throws UnknownNodeException;

    boolean hasReadAccess(String nodeid, String uid) throws UnknownNodeException;

    /** node ids (or URLs) of the objects crawled (or with a file time) since the timestamp; null timestamp means all */
    String[] getNewArchiveObjectsSince(Timestamp timestamp, boolean onsiteonly, boolean urlformat, boolean usefiletime);

    void close();

    boolean getStatus();
}
