package nl.zendatix.handle.util.implementation;

import nl.zendatix.corpusstructure.NodeIdUtils;

/**
 * Interprets handles (URIDs) against the archive's own handle prefix:
 * handle &lt;prefix&gt;/&lt;n&gt; names node MPI&lt;n&gt;#.
 */
public class HandleParserImpl {

    private String prefix;

    /**
     * @param handlePrefix our handle prefix, null if none is configured (no URIDs are used)
     */
    public HandleParserImpl(String handlePrefix) {
        this.prefix = handlePrefix;
    }

    /**
     * The node id our handle names, null for a handle that is not ours.
     */
    public String toNodeId(String handle) {
        return NodeIdUtils.handleToNodeId(handle, prefix);
    }

    /**
     * Our PID (hdl:&lt;prefix&gt;/&lt;n&gt;) for a node id, null without a prefix.
     */
    public String toPID(String nodeId) {
        if (prefix == null || !NodeIdUtils.isNodeId(nodeId)) {
            return null;
        }
        return "hdl:" + prefix + "/" + NodeIdUtils.TOINT(nodeId);
    }
}
