package nl.zendatix.corpusstructure;

import java.util.List;

/**
 * Read access to the corpus structure of an archive: the tree of nodes, their vpaths and node data.
 */
public interface CorpusStructureDB extends AutoCloseable {

    ArchiveAccessContext getArchiveRoots();

    /** null if the node has no node info */
    Node getNode(String nodeId) throws UnknownNodeException;

    CorpusNode getCorpusNode(String nodeId) throws UnknownNodeException;

    String getRootNodeId();

    String[] getSubnodes(String nodeId) throws UnknownNodeException;

    Node[] getChildrenNodes(String nodeId) throws UnknownNodeException;

    long getChildrenCount(String nodeId) throws UnknownNodeException;

    boolean hasChildren(String nodeId) throws UnknownNodeException;

    /** null if the node has no parents */
    String[] getParentNodes(String nodeId) throws UnknownNodeException;

    String[] getDescendants(String nodeId, int nodeType, String format) throws UnknownNodeException;

    String[] getDescendants(String nodeId, int nodeType, String[] formats) throws UnknownNodeException;

    String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean onsite) throws UnknownNodeException;

    CorpusNode[] getDescendantResources(String nodeId, boolean onsiteOnly, String userToRead, String userToWrite) throws UnknownNodeException;

    String[] getSessions(String nodeId) throws UnknownNodeException;

    String[] getSessionsAndCatalogues(String nodeId) throws UnknownNodeException;

    String[] getResourcesFromArchive(int nodeType, String[] formats, String user, boolean onlyAvailable, boolean onlyOnSite);

    /** String[] {nodeid, readrights, writerights} for every resource */
    List getResourcesAccessInfo();

    /** null if the node is not linked */
    String getCanonicalVPath(String nodeId) throws UnknownNodeException;

    String getNamePath(String nodeId) throws UnknownNodeException;

    String[] translateToNamePath(String[] nodeids) throws UnknownNodeException;

    String resolveNameInAnnotationContext(String annotationNodeId, String name, String function) throws UnknownNodeException;

    String resolveNameInSessionContext(String sessionNodeId, String name, String function) throws UnknownNodeException;

    String getCanonicalParent(String nodeId) throws UnknownNodeException;

    String getAdminKey(String name);

    void close();

    boolean getStatus();
}
