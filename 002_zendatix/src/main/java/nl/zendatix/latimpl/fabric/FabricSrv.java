/*
 * Checks that a node id exists in the node table and wraps the caller's id in a NodeImpl, turning
 * a missing row or any SQLException into DataSourceException.
 */
package nl.zendatix.latimpl.fabric;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.lat.fabric.FabricService;
import nl.zendatix.lat.fabric.Node;
import nl.zendatix.lat.fabric.NodeID;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * Gives the nodes of the node table.
 */
public class FabricSrv extends LatServiceImpl implements FabricService {

    private DataSource mDataSource;

    public Node getNode(NodeID id) {
        try (Connection conn = mDataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT id FROM node WHERE id = ?")) {
            // The Integer is unboxed for setInt, so the NodeID must carry a non-null number.
            ps.setInt(1, id.getMpiNumericID());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DataSourceException("no such node: " + id);
                }
                // The node holds the caller's id object, not a value read from the row.
                return new NodeImpl(id);
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read node " + id, e);
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
}
