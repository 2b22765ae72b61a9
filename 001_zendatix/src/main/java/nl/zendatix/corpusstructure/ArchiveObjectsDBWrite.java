package nl.zendatix.corpusstructure;

import java.net.URI;
import java.sql.Timestamp;

/**
 * Write access to the archive objects of an archive.
 */
public interface ArchiveObjectsDBWrite extends ArchiveObjectsDB {

    /** really close connections */
    void shutdown();

    /** the URI is in table context; false means failure */
    boolean moveArchiveObject(String nodeId, URI newUri);

    boolean deleteArchiveObject(String nodeId) throws UnknownNodeException;

    /** stores an object, returns the node id actually used (a new one if nodeId is null or taken) */
    String newArchiveObject(String nodeId, URI uri, String pid, Timestamp crawltime, boolean onsite, long size,
            Timestamp filetime, AccessInfo accessInfo, String checksum);

    boolean setObjectAccessInfo(String nodeId, AccessInfo ai);

    boolean setObjectChecksum(String nodeId, String checksum);

    boolean setArchiveObjectFileInfo(String nodeId, long size, Timestamp filetime);
}
