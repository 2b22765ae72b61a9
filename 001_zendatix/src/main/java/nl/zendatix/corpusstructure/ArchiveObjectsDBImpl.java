package nl.zendatix.corpusstructure;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The archive objects (table archiveobjects) of an archive database, opened through DBConnection.
 * Read access for everybody; the write methods work only for the write classes (canWrite()).
 */
public class ArchiveObjectsDBImpl implements ArchiveObjectsDB {

    private static Logger _logger = LoggerFactory.getLogger(ArchiveObjectsDBImpl.class.getName());

    /** imdiadmin key of the update lock */
    protected static final String LOCK_KEY = "UPDATE_IN_PROGRESS";

    private static final String AO_COLUMNS = "url, pid, onsite, crawltime, filetime, size, checksum, readrights, writerights";

    protected DBConnection db;

    protected ArchiveAccessContext aac;

    private final boolean writable;

    /** value of the update lock while this instance holds it */
    protected String lockToken = null;

    /**
     *@param dbName  jdbc URL or JNDI name of a DataSource
     *@param user    login or null
     *@param passwd  password or null
     */
    public ArchiveObjectsDBImpl(String dbName, String user, String passwd) {
        this(dbName, false, user, passwd);
    }

    protected ArchiveObjectsDBImpl(String dbName, boolean writable, String user, String passwd) {
        this.writable = writable;
        db = new DBConnection(dbName, user, passwd, getClass().getSimpleName());
        Map<String, String> keys = new HashMap<String, String>();
        for (Object[] row : rows("SELECT name, value FROM imdiadmin")) {
            keys.put((String) row[0], (String) row[1]);
        }
        aac = new ArchiveAccessContext(keys);
    }

    // ----- SQL helpers

    /** all rows of a query, empty on error */
    protected List<Object[]> rows(String sql, Object... params) {
        return db.rows(sql, params);
    }

    /** first column of the first row, null if none */
    protected Object value(String sql, Object... params) {
        List<Object[]> r = rows(sql, params);
        return r.isEmpty() ? null : r.get(0)[0];
    }

    /** first column of all rows as node ids */
    protected String[] ids(String sql, Object... params) {
        List<Object[]> r = rows(sql, params);
        String[] result = new String[r.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = NodeIdUtils.TONODEID(((Number) r.get(i)[0]).intValue());
        }
        return result;
    }

    /** number of rows changed, -1 on error */
    protected int update(String sql, Object... params) {
        return db.update(sql, params);
    }

    /** the integer of a node id */
    protected static int toInt(String nodeId) throws UnknownNodeException {
        int n = NodeIdUtils.TOINT(nodeId);
        if (n < 0) {
            throw new UnknownNodeException("Not a node id: " + nodeId);
        }
        return n;
    }

    /** the archiveobjects row of a node, columns as in AO_COLUMNS */
    private Object[] aoRow(String nodeId) throws UnknownNodeException {
        List<Object[]> r = rows("SELECT " + AO_COLUMNS + " FROM archiveobjects WHERE nodeid = ?", toInt(nodeId));
        if (r.isEmpty()) {
            throw new UnknownNodeException("Unknown node: " + nodeId);
        }
        return r.get(0);
    }

    protected boolean isArchiveObject(int n) {
        return value("SELECT nodeid FROM archiveobjects WHERE nodeid = ?", n) != null;
    }

    /** table context form of a URL, null if it is no valid URI */
    private URI tableURI(OurURL url) {
        try {
            return aac.inTableContext(aac.stringToURI(url.toString()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    // ----- ArchiveObjectsDB

    public void setArchiveRoots(ArchiveAccessContext aac) {
        this.aac = aac;
    }

    public ArchiveAccessContext getArchiveRoots() {
        return aac;
    }

    public boolean canWrite() {
        return writable && getStatus();
    }

    public OurURL getObjectURL(String id, int context) throws UnknownNodeException {
        URI uri = getObjectURI(id);
        if (uri == null) {
            return null;
        }
        try {
            return new OurURL(aac.inContext(uri, context).toString());
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    public OurURL getObjectURLForPid(String pid) throws UnknownNodeException {
        String id = getObjectForPID(pid);
        return id == null ? null : getObjectURL(id, ArchiveAccessContext.HTTP);
    }

    public URI getObjectURI(String id) throws UnknownNodeException {
        String url = (String) value("SELECT url FROM archiveobjects WHERE nodeid = ?", toInt(id));
        try {
            return url == null ? null : new URI(url);
        } catch (URISyntaxException e) {
            _logger.error("Bad URL stored for " + id + ": " + url);
            return null;
        }
    }

    public String getObjectId(OurURL url, int context) {
        return getObjectId(url);
    }

    public String getObjectId(OurURL url) {
        return getObjectId(tableURI(url));
    }

    public String getObjectForPID(String pid) {
        String std = NodeIdUtils.standardizePID(pid);
        if (std == null) {
            return null;
        }
        String[] r = ids("SELECT nodeid FROM archiveobjects WHERE lower(pid) = lower(?) OR lower(pid) = lower(?)", std, "hdl:" + std);
        return r.length == 0 ? null : r[0];
    }

    public String getObjectId(URI uri) {
        if (uri == null) {
            return null;
        }
        String[] r = ids("SELECT nodeid FROM archiveobjects WHERE url = ?", uri.toString());
        return r.length == 0 ? null : r[0];
    }

    public String[] getObjectsByChecksum(String checksum) {
        return ids("SELECT nodeid FROM archiveobjects WHERE checksum = ? ORDER BY nodeid", checksum);
    }

    public Timestamp getObjectTimestamp(String nodeId) throws UnknownNodeException {
        return (Timestamp) aoRow(nodeId)[3];
    }

    public Timestamp getObjectFileTime(String nodeId) throws UnknownNodeException {
        return (Timestamp) aoRow(nodeId)[4];
    }

    public AccessInfo getObjectAccessInfo(String nodeId) throws UnknownNodeException {
        Object[] row = aoRow(nodeId);
        return AccessInfo.create((String) row[7], (String) row[8]);
    }

    public long getObjectSize(String nodeId) throws UnknownNodeException {
        return ((Number) aoRow(nodeId)[5]).longValue();
    }

    public String getObjectChecksum(String nodeId) throws UnknownNodeException {
        return (String) aoRow(nodeId)[6];
    }

    public String getObjectPID(String nodeId) throws UnknownNodeException {
        return (String) aoRow(nodeId)[1];
    }

    /** the local file of an onsite object, null if the object is not onsite */
    public Path getLocalObjectPath(String nodeId) throws UnknownNodeException {
        Object[] row = aoRow(nodeId);
        if (!((Boolean) row[2])) {
            return null;
        }
        try {
            URI local = aac.inContext(new URI((String) row[0]), ArchiveAccessContext.getFileUrlContext());
            return "file".equals(local.getScheme()) ? Paths.get(local) : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /** true if the file was found (size above 0) when crawled */
    public boolean isAccessible(String nodeId) throws UnknownNodeException {
        return ((Number) aoRow(nodeId)[5]).longValue() > 0;
    }

    public boolean isOnSite(String nodeId) throws UnknownNodeException {
        return (Boolean) aoRow(nodeId)[2];
    }

    /** read rights are "everybody" or a comma or blank separated list holding uid */
    public boolean hasReadAccess(String nodeid, String uid) throws UnknownNodeException {
        return hasRights((String) aoRow(nodeid)[7], uid);
    }

    protected static boolean hasRights(String rights, String uid) {
        if (rights == null) {
            return false;
        }
        for (String r : rights.split("[,\\s]+")) {
            if (r.equals("everybody") || r.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** objects whose crawl (or file) time is at or after timestamp (an unknown time counts as epoch 0) */
    public String[] getNewArchiveObjectsSince(Timestamp timestamp, boolean onsiteonly, boolean urlformat, boolean usefiletime) {
        String time = usefiletime ? "filetime" : "crawltime";
        List<Object[]> r = rows("SELECT nodeid, url FROM archiveobjects WHERE (CAST(? AS timestamp) IS NULL OR COALESCE("
                + time + ", TIMESTAMP '1970-01-01 00:00:00') >= ?) AND (onsite OR NOT ?) ORDER BY nodeid",
                timestamp, timestamp, onsiteonly);
        String[] result = new String[r.size()];
        for (int i = 0; i < result.length; i++) {
            Object[] row = r.get(i);
            result[i] = urlformat ? (String) row[1] : NodeIdUtils.TONODEID(((Number) row[0]).intValue());
        }
        return result;
    }

    /** closes the connection; releases the update lock if this instance holds it */
    public void close() {
        freeUpdateInProgressLock();
        db.close();
    }

    public boolean getStatus() {
        try {
            return db.getConnection() != null && !db.getConnection().isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    // ----- writing (ArchiveObjectsDBWrite, for the write classes)

    /** PostgreSQL needs no shutdown beyond closing the connection */
    public void shutdown() {
        close();
    }

    /** called before each change; the corpus structure writer takes the update lock here */
    protected void beginWrite() {
    }

    protected boolean checkWrite() {
        if (!canWrite()) {
            _logger.error("Database not open for writing");
            return false;
        }
        beginWrite();
        return true;
    }

    /** releases the update lock if this instance holds it */
    public void freeUpdateInProgressLock() {
        if (lockToken != null && getStatus()) {
            update("DELETE FROM imdiadmin WHERE name = ? AND value = ?", LOCK_KEY, lockToken);
        }
        lockToken = null;
    }

    /** the URI is in table context; fails with UpdateInProgressException while another instance holds the update lock */
    public boolean moveArchiveObject(String nodeId, URI newUri) {
        int n = toInt(nodeId);
        String lock = (String) value("SELECT value FROM imdiadmin WHERE name = ?", LOCK_KEY);
        if (lock != null && !lock.equals(lockToken)) {
            throw new UpdateInProgressException("Update in progress, cannot move " + nodeId);
        }
        if (!canWrite() || newUri == null) {
            return false;
        }
        if (!isArchiveObject(n)) {
            throw new UnknownNodeException("Unknown node: " + nodeId);
        }
        String other = getObjectId(newUri);
        if (other != null && !other.equals(nodeId)) {
            _logger.warn("URI already used by " + other + ": " + newUri);
            return false;
        }
        return update("UPDATE archiveobjects SET url = ? WHERE nodeid = ?", newUri.toString(), n) == 1;
    }

    public boolean deleteArchiveObject(String nodeId) throws UnknownNodeException {
        int n = toInt(nodeId);
        if (!isArchiveObject(n)) {
            throw new UnknownNodeException("Unknown node: " + nodeId);
        }
        return checkWrite() && update("DELETE FROM archiveobjects WHERE nodeid = ?", n) == 1;
    }

    /**
     * Stores an object under the table context URI. A known URI keeps its node id and gets the
     * new data; otherwise the requested id is used, or a new one if it is null or taken.
     *
     *@return the node id used, null on failure
     */
    public String newArchiveObject(String nodeId, URI uri, String pid, Timestamp crawltime, boolean onsite, long size,
            Timestamp filetime, AccessInfo accessInfo, String checksum) {
        if (!checkWrite() || uri == null) {
            return null;
        }
        String read = accessInfo == null ? null : accessInfo.getReadRights();
        String write = accessInfo == null ? null : accessInfo.getWriteRights();
        String known = getObjectId(uri);
        if (known != null) {
            int r = update("UPDATE archiveobjects SET pid = COALESCE(?, pid), onsite = ?, crawltime = ?, filetime = ?, size = ?, "
                    + "checksum = ?, readrights = COALESCE(?, readrights), writerights = COALESCE(?, writerights) WHERE nodeid = ?",
                    pid, onsite, crawltime, filetime, size, checksum, read, write, toInt(known));
            return r == 1 ? known : null;
        }
        int n = NodeIdUtils.TOINT(nodeId);
        if (n < 0 || isArchiveObject(n)) {
            n = ((Number) value("SELECT COALESCE(MAX(nodeid), -1) + 1 FROM archiveobjects")).intValue();
        }
        int r = update("INSERT INTO archiveobjects (nodeid, " + AO_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                n, uri.toString(), pid, onsite, crawltime, filetime, size, checksum, read, write);
        return r == 1 ? NodeIdUtils.TONODEID(n) : null;
    }

    public boolean setObjectAccessInfo(String nodeId, AccessInfo ai) {
        return checkWrite() && update("UPDATE archiveobjects SET readrights = ?, writerights = ? WHERE nodeid = ?",
                ai.getReadRights(), ai.getWriteRights(), toInt(nodeId)) == 1;
    }

    /** null clears the checksum */
    public boolean setObjectChecksum(String nodeId, String checksum) {
        return checkWrite() && update("UPDATE archiveobjects SET checksum = ? WHERE nodeid = ?", checksum, toInt(nodeId)) == 1;
    }

    public boolean setArchiveObjectFileInfo(String nodeId, long size, Timestamp filetime) {
        return checkWrite() && update("UPDATE archiveobjects SET size = ?, filetime = ? WHERE nodeid = ?",
                size, filetime, toInt(nodeId)) == 1;
    }
}
