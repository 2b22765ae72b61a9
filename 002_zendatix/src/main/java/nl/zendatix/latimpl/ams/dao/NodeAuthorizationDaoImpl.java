/*
 * Reads and writes one principal's access on one node: a node_auth row plus its nodepcpl_rule
 * rows. getNodeAuth finds the row id for a node and principal pair and hands it to load. load
 * builds the NodeAuth, resolving principals through the principal service and rule references
 * through the rule dao. store writes the parent row first, so its id exists before the rule rows
 * that point at it, and commits both in one transaction. The principal service and rule dao are
 * injected through setters; load needs the principal service, and it needs the rule dao whenever a
 * rule row refers to a rule.
 */
package nl.zendatix.latimpl.ams.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.zendatix.lat.ams.dao.NodeAuthorizationDao;
import nl.zendatix.lat.ams.dao.RuleDao;
import nl.zendatix.lat.ams.model.NodeAuth;
import nl.zendatix.lat.ams.model.NodePcplRule;
import nl.zendatix.lat.auth.principal.LatPrincipal;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.latimpl.dao.JdbcDao;
import nl.zendatix.latimpl.fabric.NodeIDImpl;
import nl.zendatix.latimpl.fabric.NodeImpl;

import org.hibernate.SessionFactory;

/**
 * Keeps the node_auth table and the nodepcpl_rule rows of each NodeAuth.
 */
public class NodeAuthorizationDaoImpl extends JdbcDao implements NodeAuthorizationDao {

    /**
     * Shared column list, so its order fixes the parameter and result positions in both load and
     * store: rule_id sits at position 2 after the leading id or node_auth column, and last_mod_on
     * at position 11. Reordering it means renumbering both methods.
     */
    private static final String RULE_COLUMNS = "rule_id, nature, priority, expire_on, max_storage_mb,"
            + " used_storage_mb, creator, created_on, modifier, last_mod_on";

    private SessionFactory mSessionFactory;
    private PrincipalService mPrincipalSrv;
    private RuleDao mRuleDao;

    public NodeAuth getNodeAuth(Integer nodeID, Integer pcplID) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT id FROM node_auth WHERE node_id = ? AND pcpl_id = ?")) {
            ps.setInt(1, nodeID);
            ps.setInt(2, pcplID);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the pair has no row; otherwise the found id is loaded, which
                // opens a second connection while this one is still held.
                return rs.next() ? load(rs.getInt(1)) : null;
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read node auth of " + nodeID + ", " + pcplID, e);
        }
    }

    public NodeAuth load(Integer id) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT node_id, pcpl_id, creator, created_on,"
                        + " last_modifier, last_mod_on FROM node_auth WHERE id = ?");
                PreparedStatement rps = conn.prepareStatement("SELECT id, " + RULE_COLUMNS
                        + " FROM nodepcpl_rule WHERE node_auth = ?")) {
            ps.setInt(1, id);
            NodeAuth result = new NodeAuth();
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id fails with DataSourceException rather than giving null.
                if (!rs.next()) {
                    throw new DataSourceException("no such node auth: " + id);
                }
                result.setID(id);
                result.setNode(new NodeImpl(new NodeIDImpl(rs.getInt(1))));
                result.setPcpl(mPrincipalSrv.getPrincipal(rs.getInt(2)));
                // Reading through getObject with a cast keeps SQL NULL as null, where getInt would
                // give 0; user() then turns null into no user.
                result.setCreator(user((Integer) rs.getObject(3)));
                result.setCreatedOn(toDate(rs.getTimestamp(4)));
                result.setLastModifier(user((Integer) rs.getObject(5)));
                result.setLastModOn(toDate(rs.getTimestamp(6)));
            }
            rps.setInt(1, id);
            try (ResultSet rs = rps.executeQuery()) {
                while (rs.next()) {
                    NodePcplRule npr = new NodePcplRule();
                    npr.setID(rs.getInt(1));
                    Integer ruleId = (Integer) rs.getObject(2);
                    // A rule row without a rule_id keeps a null rule instead of being looked up in
                    // the rule dao.
                    npr.setRule(ruleId == null ? null : mRuleDao.load(ruleId));
                    npr.setNature((Integer) rs.getObject(3));
                    npr.setPriority((Integer) rs.getObject(4));
                    npr.setExpireOn(toDate(rs.getTimestamp(5)));
                    npr.setMaxStorageMB((Integer) rs.getObject(6));
                    npr.setUsedStorageMB((Integer) rs.getObject(7));
                    npr.setCreator(user((Integer) rs.getObject(8)));
                    npr.setCreatedOn(toDate(rs.getTimestamp(9)));
                    // In nodepcpl_rule the last modifier is held in the column named modifier, not
                    // last_modifier as in node_auth.
                    npr.setLastModifier(user((Integer) rs.getObject(10)));
                    npr.setLastModOn(toDate(rs.getTimestamp(11)));
                    result.addRule(npr);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DataSourceException("could not read node auth " + id, e);
        }
    }

    public void delete(NodeAuth nodeAuth) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("DELETE FROM node_auth WHERE id = ?")) {
            // The id must be set, since unboxing a null id throws NullPointerException.
            ps.setInt(1, nodeAuth.getID());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataSourceException("could not delete " + nodeAuth, e);
        }
    }

    /**
     * Inserts or updates the NodeAuth and each of its rules; new ones get their ids.
     */
    public void store(NodeAuth nodeAuth) {
        try (Connection conn = getConnection()) {
            // Auto-commit is turned off so that the parent row and all rule rows are written as
            // one transaction, made visible together by the commit at the end.
            conn.setAutoCommit(false);
            // A NodeAuth without an id is inserted and one with an id is updated; both statements
            // hand back the id through RETURNING, so each is run with executeQuery.
            String sql = nodeAuth.getID() == null
                    ? "INSERT INTO node_auth (node_id, pcpl_id, creator, created_on, last_modifier, last_mod_on)"
                            + " VALUES (?,?,?,?,?,?) RETURNING id"
                    : "UPDATE node_auth SET node_id = ?, pcpl_id = ?, creator = ?, created_on = ?, last_modifier = ?,"
                            + " last_mod_on = ? WHERE id = ? RETURNING id";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Node and principal are required: a null node, node id or principal ID fails here
                // on unboxing.
                ps.setInt(1, nodeAuth.getNode().getID().getMpiNumericID());
                ps.setInt(2, nodeAuth.getPcpl().getID());
                setInt(ps, 3, id(nodeAuth.getCreator()));
                setDate(ps, 4, nodeAuth.getCreatedOn());
                setInt(ps, 5, id(nodeAuth.getLastModifier()));
                setDate(ps, 6, nodeAuth.getLastModOn());
                // Parameter 7, the WHERE id, exists only in the UPDATE text.
                if (nodeAuth.getID() != null) {
                    ps.setInt(7, nodeAuth.getID());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    // For an insert this gives the NodeAuth its new id, which every rule row below
                    // needs as its node_auth value.
                    nodeAuth.setID(rs.getInt(1));
                }
            }
            // Both statements are prepared once and reused for all rules; every loop pass sets
            // parameters 1 to 11 afresh, so no value carries over from the previous rule.
            try (PreparedStatement ins = conn.prepareStatement("INSERT INTO nodepcpl_rule (node_auth, " + RULE_COLUMNS
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?,?) RETURNING id");
                    PreparedStatement upd = conn.prepareStatement("UPDATE nodepcpl_rule SET node_auth = ?, rule_id = ?,"
                            + " nature = ?, priority = ?, expire_on = ?, max_storage_mb = ?, used_storage_mb = ?,"
                            + " creator = ?, created_on = ?, modifier = ?, last_mod_on = ? WHERE id = ? RETURNING id")) {
                for (NodePcplRule npr : nodeAuth.getRules()) {
                    // The same choice as for the parent: a rule without an id is inserted and one
                    // with an id is updated. Parameter 12 is set only for the update, the only
                    // statement that has it.
                    PreparedStatement ps = npr.getID() == null ? ins : upd;
                    ps.setInt(1, nodeAuth.getID());
                    setInt(ps, 2, npr.getRule() == null ? null : npr.getRule().getID());
                    setInt(ps, 3, npr.getNature());
                    setInt(ps, 4, npr.getPriority());
                    setDate(ps, 5, npr.getExpireOn());
                    setInt(ps, 6, npr.getMaxStorageMB());
                    setInt(ps, 7, npr.getUsedStorageMB());
                    setInt(ps, 8, id(npr.getCreator()));
                    setDate(ps, 9, npr.getCreatedOn());
                    setInt(ps, 10, id(npr.getLastModifier()));
                    setDate(ps, 11, npr.getLastModOn());
                    if (npr.getID() != null) {
                        ps.setInt(12, npr.getID());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        // New rules get their generated ids here; updated ones get their own id
                        // back.
                        npr.setID(rs.getInt(1));
                    }
                }
            }
            // Reached only if every statement above succeeded.
            conn.commit();
        } catch (SQLException e) {
            throw new DataSourceException("could not store " + nodeAuth, e);
        }
    }

    /**
     * A fresh NodeAuth has no id, so passing it to store inserts it.
     */
    public NodeAuth newDataSource() {
        return new NodeAuth();
    }

    private LatUser user(Integer id) {
        // A null column means no user; otherwise the principal service's getUser is used, which
        // throws DataSourceException for an unknown id.
        return id == null ? null : mPrincipalSrv.getUser(id);
    }

    private static Integer id(LatPrincipal pcpl) {
        // Gives the id for the creator and modifier columns, passing null on for a missing
        // principal.
        return pcpl == null ? null : pcpl.getID();
    }

    public SessionFactory getSessionFactory() {
        return mSessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        mSessionFactory = sessionFactory;
    }

    public PrincipalService getPrincipalSrv() {
        return mPrincipalSrv;
    }

    public void setPrincipalSrv(PrincipalService principalSrv) {
        mPrincipalSrv = principalSrv;
    }

    public RuleDao getRuleDao() {
        return mRuleDao;
    }

    public void setRuleDao(RuleDao ruleDao) {
        mRuleDao = ruleDao;
    }
}
