package nl.zendatix.versioning.manager;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Version relations between nodes: a newer version replaces an older one, which is then retired.
 */
public interface VersioningAPI extends AutoCloseable {

    boolean getStatus(String what);

    void close();

    /** records newNodeId as the next version of oldNodeId and retires oldNodeId */
    boolean addNewVersionOf(String oldNodeId, String newNodeId);

    boolean setVersionStatus(String nodeId, boolean retired);

    boolean isRetired(String nodeId);

    /** the first version of the chain, the node itself if it has no older version */
    String getOldestVersion(String nodeId);

    /** null if there is no older version */
    String getOlderVersion(String nodeId);

    /** the last version of the chain, the node itself if it has no newer version */
    String getNewestVersion(String nodeId);

    /** null if there is no newer version */
    String getNewerVersion(String nodeId);

    /** retired node ids (true), or the active node ids that replace an older version (false) */
    Vector listAllVersions(boolean retired);

    /** node ids of the version chain of the node, oldest first */
    Vector getAllVersions(String nodeId, boolean showRetired);

    /** when the node became a version (replaced an older one, or else was replaced) */
    Timestamp getDateOfVersion(String nodeId);
}
