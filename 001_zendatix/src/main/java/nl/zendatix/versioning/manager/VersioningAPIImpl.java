/*
 * Keeps version chains of nodes through one DBConnection. The versions table holds old and new
 * node pairs with a date, and versionstatus holds a retired flag per node. Node ids go into SQL as
 * integers through toInt. They come back through query, which maps numeric first-column values
 * with NodeIdUtils.TONODEID. Chain walks are built from repeated single lookups of getOlderVersion
 * and getNewerVersion, so each step costs one query. Database failures show up as empty results,
 * null or false.
 */
package nl.zendatix.versioning.manager;

import java.sql.Timestamp;
import java.util.Vector;

import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version relations in the archive database (tables versions and versionstatus).
 */
public class VersioningAPIImpl implements VersioningAPI {

    private static Logger _logger = LoggerFactory.getLogger(VersioningAPIImpl.class.getName());

    private DBConnection db;

    /** dbName: jdbc URL (with its credentials) or JNDI name of a DataSource */
    public VersioningAPIImpl(String dbName) {
        // Null credentials make DBConnection use the login held in the URL or DataSource.
        this(dbName, null, null);
    }

    public VersioningAPIImpl(String dbName, String user, String passwd) {
        db = new DBConnection(dbName, user, passwd, "VersioningAPIImpl");
    }

    /** the first column of all rows, numbers as node ids */
    private Vector query(String sql, Object... params) {
        Vector result = new Vector();
        for (Object[] row : db.rows(sql, params)) {
            // Only the first column is kept; a number such as 42 becomes TONODEID(42), and other
            // values, such as a Timestamp, pass through unchanged.
            result.add(row[0] instanceof Number ? NodeIdUtils.TONODEID(((Number) row[0]).intValue()) : row[0]);
        }
        return result;
    }

    private boolean update(String sql, Object... params) {
        // Success means at least one row changed; a failed statement returns -1, which gives
        // false.
        return db.update(sql, params) > 0;
    }

    private static Integer toInt(String nodeId) {
        int n = NodeIdUtils.TOINT(nodeId);
        // A negative TOINT result marks an id that does not convert; it becomes null so that
        // callers can reject it.
        return n < 0 ? null : n;
    }

    public boolean getStatus(String what) {
        return db.getConnection() != null;
    }

    public void close() {
        db.close();
    }

    public boolean addNewVersionOf(String oldNodeId, String newNodeId) {
        Integer o = toInt(oldNodeId), n = toInt(newNodeId);
        // Rejects ids that do not convert, and a node given as a version of itself.
        if (o == null || n == null || o.equals(n)) {
            return false;
        }
        // The old node is retired only after the pair is inserted; && skips the status update when
        // the insert fails.
        return update("INSERT INTO versions (oldnodeid, newnodeid) VALUES (?, ?)", o, n) && setVersionStatus(oldNodeId, true);
    }

    public boolean setVersionStatus(String nodeId, boolean retired) {
        // Upsert keyed on nodeid: the first call inserts a row, and a repeat overwrites retired,
        // so each node keeps one status row.
        return update("INSERT INTO versionstatus (nodeid, retired) VALUES (?, ?) ON CONFLICT (nodeid) DO UPDATE SET retired = EXCLUDED.retired",
                toInt(nodeId), retired);
    }

    public boolean isRetired(String nodeId) {
        return !query("SELECT nodeid FROM versionstatus WHERE nodeid = ? AND retired", toInt(nodeId)).isEmpty();
    }

    public String getOlderVersion(String nodeId) {
        Vector v = query("SELECT oldnodeid FROM versions WHERE newnodeid = ?", toInt(nodeId));
        // When several rows match, the first one returned is taken.
        return v.isEmpty() ? null : (String) v.get(0);
    }

    public String getNewerVersion(String nodeId) {
        Vector v = query("SELECT newnodeid FROM versions WHERE oldnodeid = ?", toInt(nodeId));
        return v.isEmpty() ? null : (String) v.get(0);
    }

    public String getOldestVersion(String nodeId) {
        Vector all = getAllVersions(nodeId, true);
        // With showRetired true the chain always holds the node itself, so firstElement has an
        // element to return.
        return (String) all.firstElement();
    }

    public String getNewestVersion(String nodeId) {
        Vector all = getAllVersions(nodeId, true);
        return (String) all.lastElement();
    }

    public Vector listAllVersions(boolean retired) {
        if (retired) {
            return query("SELECT nodeid FROM versionstatus WHERE retired ORDER BY nodeid");
        }
        // Active versions are the new sides of pairs whose node has no retired flag set.
        return query("SELECT newnodeid FROM versions WHERE newnodeid NOT IN (SELECT nodeid FROM versionstatus WHERE retired) ORDER BY newnodeid");
    }

    public Vector getAllVersions(String nodeId, boolean showRetired) {
        Vector chain = new Vector();
        chain.add(nodeId);
        // The contains check stops a walk that loops. For pairs 1→2 and 2→3 and node 2, the older
        // walk puts 1 in front, the newer walk appends 3, and the result is [1, 2, 3].
        for (String s = getOlderVersion(nodeId); s != null && !chain.contains(s); s = getOlderVersion(s)) {
            chain.add(0, s);
        }
        for (String s = getNewerVersion(nodeId); s != null && !chain.contains(s); s = getNewerVersion(s)) {
            chain.add(s);
        }
        if (!showRetired) {
            // Costs one isRetired query per chain element.
            chain.removeIf(id -> isRetired((String) id));
        }
        return chain;
    }

    public Timestamp getDateOfVersion(String nodeId) {
        // Both lookups are combined and the first row returned is used; a node found in neither
        // gives null.
        Vector v = query("SELECT versiondate FROM versions WHERE newnodeid = ? UNION ALL SELECT versiondate FROM versions WHERE oldnodeid = ?",
                toInt(nodeId), toInt(nodeId));
        return v.isEmpty() ? null : (Timestamp) v.get(0);
    }
}
