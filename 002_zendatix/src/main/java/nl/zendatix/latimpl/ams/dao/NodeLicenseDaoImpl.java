/*
 * Reads licenses and the links between nodes and licenses, and inserts or deletes those links.
 * getNodeLicenses lists a node's links in license sequence order and reads each license in full
 * through getLicense, one extra query per row. save inserts every given link and writes the
 * generated id back into it; delete removes links by id. Each call takes its own connection.
 */
package nl.zendatix.latimpl.ams.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nl.zendatix.lat.ams.dao.NodeLicenseDao;
import nl.zendatix.lat.ams.model.License;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.latimpl.dao.JdbcDao;
import nl.zendatix.latimpl.fabric.NodeIDImpl;
import nl.zendatix.latimpl.fabric.NodeImpl;

/**
 * Keeps the license and node_license tables.
 */
public class NodeLicenseDaoImpl extends JdbcDao implements NodeLicenseDao {

    public License getLicense(Integer id) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT name, label, file, sequence, disabled FROM license WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id fails with DataSourceException rather than giving null.
                if (!rs.next()) {
                    throw new DataSourceException("no such license: " + id);
                }
                License license = new License();
                license.setID(id);
                license.setName(rs.getString(1));
                license.setLabel(rs.getString(2));
                license.setFile(rs.getString(3));
                // Sequence may be NULL; reading it as an object keeps that as null.
                license.setSequence((Integer) rs.getObject(4));
                license.setDisabled(toDate(rs.getTimestamp(5)));
                return license;
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read license " + id, e);
        }
    }

    /**
     * The NodeLicenses of the node, with node, license, dates and id; ordered by license sequence.
     */
    public List<NodeLicense> getNodeLicenses(Integer nodeID) {
        List<NodeLicense> result = new ArrayList<NodeLicense>();
        // Rows are ordered by license sequence and, within an equal sequence, by link id:
        // sequences 2, 1, 1 with ids 7, 9, 4 come back as ids 4, 9, 7.
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT nl.id, nl.license_id, nl.created_on, nl.last_mod_on"
                        + " FROM node_license nl JOIN license l ON l.id = nl.license_id WHERE nl.node_id = ?"
                        + " ORDER BY l.sequence, nl.id")) {
            ps.setInt(1, nodeID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NodeLicense nl = new NodeLicense();
                    nl.setID(rs.getInt(1));
                    // The node is built from the requested number rather than read from the row.
                    nl.setNode(new NodeImpl(new NodeIDImpl(nodeID)));
                    // getLicense opens its own connection while this one is still open; the join
                    // ensures that the license row existed when this query ran.
                    nl.setLicense(getLicense(rs.getInt(2)));
                    nl.setCreatedOn(toDate(rs.getTimestamp(3)));
                    nl.setLastModOn(toDate(rs.getTimestamp(4)));
                    result.add(nl);
                }
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read the licenses of node " + nodeID, e);
        }
        return result;
    }

    public void save(List<NodeLicense> nodeLicenses) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO node_license (node_id, license_id, creator,"
                        + " created_on, modifier, last_modifier, last_mod_on) VALUES (?,?,?,?,?,?,?) RETURNING id")) {
            // Every element is inserted, even one that already has an id, and that id is then
            // replaced by the new one. An empty list writes nothing.
            for (NodeLicense nl : nodeLicenses) {
                ps.setInt(1, nl.getNode().getID().getMpiNumericID());
                ps.setInt(2, nl.getLicense().getID());
                setInt(ps, 3, id(nl.getCreator()));
                setDate(ps, 4, nl.getCreatedOn());
                // The row has both a modifier and a last_modifier column, filled from the two
                // separate getters.
                setInt(ps, 5, id(nl.getModifier()));
                setInt(ps, 6, id(nl.getLastModifier()));
                setDate(ps, 7, nl.getLastModOn());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    nl.setID(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not save node licenses", e);
        }
    }

    public void delete(List<NodeLicense> nodeLicenses) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("DELETE FROM node_license WHERE id = ?")) {
            for (NodeLicense nl : nodeLicenses) {
                // Each element needs an id; a null id fails on unboxing.
                ps.setInt(1, nl.getID());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not delete node licenses", e);
        }
    }

    private static Integer id(LatUser user) {
        // A missing creator or modifier becomes null for its column.
        return user == null ? null : user.getID();
    }
}
