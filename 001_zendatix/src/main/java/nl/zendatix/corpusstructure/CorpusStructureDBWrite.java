package nl.zendatix.corpusstructure;

/**
 * Write access to the corpus structure of an archive.
 */
public interface CorpusStructureDBWrite extends CorpusStructureDB {

    /** sets rights and access level of the node and all objects below it; onlyFor non-null: only where the read rights are onlyFor */
    boolean replaceDescendantAccessRights(String nodeId, String onlyFor, String rights, int accessLevel) throws UnknownNodeException;

    /** links the node below the last node of vpath ("" for the top node) */
    boolean addCorpusStructureEntry(String nodeId, String vpath, boolean canonical);

    /** stores (inserts or replaces) the node data */
    boolean setNodeData(String nodeId, int nodeType, String name, String title, String format);

    /** really close connections */
    void shutdown();

    /** removes the links of the child below the parent, with the subtrees they carry */
    boolean removeLink(String parentNodeId, String childNodeId);

    /** removes all links of the node with the subtrees they carry; the node data stays */
    boolean deleteCorpusNode(String nodeId) throws UnknownNodeException;
}
