package nl.zendatix.lat.fabric;

import nl.zendatix.lat.core.LatService;

/**
 * Gives the archive nodes.
 */
public interface FabricService extends LatService {

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no such node
     */
    Node getNode(NodeID id);
}
