package nl.zendatix.lat.ams.dao;

import nl.zendatix.lat.ams.model.NodeAuth;

import org.hibernate.SessionFactory;

/**
 * Keeps the NodeAuths with their rules.
 */
public interface NodeAuthorizationDao {

    /**
     * @return the NodeAuth of the principal on the node, null if there is none
     */
    NodeAuth getNodeAuth(Integer nodeID, Integer pcplID);

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no NodeAuth with this id
     */
    NodeAuth load(Integer id);

    /** deletes the NodeAuth with its rules */
    void delete(NodeAuth nodeAuth);

    /** saves the NodeAuth and its rules */
    void store(NodeAuth nodeAuth);

    /** a new NodeAuth, not yet saved */
    NodeAuth newDataSource();

    SessionFactory getSessionFactory();
}
