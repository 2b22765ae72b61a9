package nl.zendatix.latimpl.fabric;

import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.lat.fabric.NodeID;

/**
 * Node id MPI&lt;n&gt;#, kept as the number n.
 */
public class NodeIDImpl implements NodeID {

    private final Integer mNumericID;

    public NodeIDImpl(Integer numericId) {
        mNumericID = numericId;
    }

    /**
     * @param nodeId MPI&lt;n&gt;# or n
     */
    public NodeIDImpl(String nodeId) {
        this(NodeIdUtils.isNodeId(nodeId) ? NodeIdUtils.TOINT(nodeId) : Integer.valueOf(nodeId));
    }

    public Integer getMpiNumericID() {
        return mNumericID;
    }

    @Override
    public String toString() {
        return NodeIdUtils.TONODEID(mNumericID);
    }
}
