/*
 * Holds a node id in a final field and renders it as Node[<id>] through the id's own toString.
 */
package nl.zendatix.latimpl.fabric;

import nl.zendatix.lat.fabric.Node;
import nl.zendatix.lat.fabric.NodeID;

/**
 * A node of the node table.
 */
public class NodeImpl implements Node {

    private final NodeID mID;

    public NodeImpl(NodeID id) {
        mID = id;
    }

    public NodeID getID() {
        return mID;
    }

    @Override
    public String toString() {
        return "Node[" + mID + "]";
    }
}
