package nl.zendatix.corpusstructure;

/**
 * A node as linked into the corpus structure: all its vpaths, one of them canonical.
 */
public class CorpusNode {

    private final String nodeId;
    private final String canonicalVPath;
    private final String[] vpaths;

    public CorpusNode(String nodeId, String canonicalVPath, String[] vpaths) {
        this.nodeId = nodeId;
        this.canonicalVPath = canonicalVPath;
        this.vpaths = vpaths;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** null if no link is canonical */
    public String getCanonicalVPath() {
        return canonicalVPath;
    }

    /** one entry per link, empty if the node is not linked */
    public String[] getVPaths() {
        return vpaths;
    }
}
