package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.cnri.util.StreamTable;
import net.handle.hdllib.AbstractMessage;
import net.handle.hdllib.AbstractRequest;
import net.handle.hdllib.AbstractResponse;
import net.handle.hdllib.AdminRecord;
import net.handle.hdllib.AuthenticationInfo;
import net.handle.hdllib.CreateHandleRequest;
import net.handle.hdllib.DeleteHandleRequest;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.HandleException;
import net.handle.hdllib.HandleResolver;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.ModifyValueRequest;
import net.handle.hdllib.PublicKeyAuthenticationInfo;
import net.handle.hdllib.ResolutionRequest;
import net.handle.hdllib.ResolutionResponse;
import net.handle.hdllib.Util;

import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archive objects kept in the Handle System: each object is a handle (prefix/suffix, used as the
 * node id here) whose values hold its URL (table context), crawl time, file time, size, on-site
 * flag, checksum, access info and PID, at the indexes 1 to 8. A missing datum is an empty value.
 * The handles live either in the SQL handle store named by a handle server's config.dct, written
 * directly, or on a handle server reached through authenticated requests.
 */
public class ArchiveObjectsDBWriteImplHS implements ArchiveObjectsDBWrite {

    private static Logger logger = LoggerFactory.getLogger(ArchiveObjectsDBWriteImplHS.class.getName());

    private static final int URL = 1, CRAWLTIME = 2, FILETIME = 3, SIZE = 4, ONSITE = 5,
        CHECKSUM = 6, ACCESSINFO = 7, PID = 8;
    private static final String[] TYPES = {null, "URL", "CRAWLTIME", "FILETIME", "SIZE", "ONSITE",
        "CHECKSUM", "ACCESSINFO", "PID"};
    private static final int ADMIN_INDEX = 100;

    private ArchiveAccessContext aac = null;
    // SQL handle store
    private DBConnection db = null;
    private boolean readOnly = false;
    // handle server
    private HandleResolver resolver = null;
    private AuthenticationInfo auth = null;
    private HandleValue adminValue = null;

    /**
     * Opens the SQL handle store ("sql_url", "sql_login", "sql_passwd" and "sql_read_only" under
     * "sql_settings" of "server_config") of a handle server. Failures show as getStatus() false.
     * @param configFile the handle server's config.dct, or the folder holding it
     */
    public ArchiveObjectsDBWriteImplHS(String configFile) {
        try {
            File config = new File(configFile);
            if (config.isDirectory()) {
                config = new File(config, "config.dct");
            }
            StreamTable table = new StreamTable();
            table.readFromFile(config);
            StreamTable sql = (StreamTable) ((StreamTable) table.get("server_config", table)).get("sql_settings");
            readOnly = sql.getBoolean("sql_read_only", false);
            db = new DBConnection(sql.getStr("sql_url"), sql.getStr("sql_login", null),
                sql.getStr("sql_passwd", null), "ArchiveObjectsDBWriteImplHS");
        } catch (Exception e) {
            logger.error("Cannot read the SQL settings of Handle System config " + configFile + ": " + e);
        }
    }

    /**
     * Works on a handle server through requests authenticated by a private key; the handles made
     * get an HS_ADMIN value for the admin.
     * @param authHandle admin handle
     * @param authIndex index of the admin's public key in the admin handle
     * @param keyFile the admin's private key file; a passphrase for it is asked on the console
     * @param unused always false at the callers; it changes nothing
     * @throws IOException if the key cannot be read
     */
    public ArchiveObjectsDBWriteImplHS(String authHandle, int authIndex, File keyFile, boolean unused)
            throws IOException {
        byte[] key = Files.readAllBytes(keyFile.toPath());
        try {
            byte[] secret = null;
            if (Util.requiresSecretKey(key)) {
                secret = Util.getPassphrase("Passphrase for " + keyFile + ": ");
            }
            PrivateKey privateKey = Util.getPrivateKeyFromBytes(Util.decrypt(key, secret), 0);
            auth = new PublicKeyAuthenticationInfo(Util.encodeString(authHandle), authIndex, privateKey);
        } catch (Exception e) {
            throw new IOException("Cannot load private key " + keyFile + ": " + e);
        }
        AdminRecord admin = new AdminRecord(Util.encodeString(authHandle), authIndex,
            AdminRecord.PRM_ADD_HANDLE, AdminRecord.PRM_DELETE_HANDLE, AdminRecord.PRM_NO_ADD_NA,
            AdminRecord.PRM_NO_DELETE_NA, AdminRecord.PRM_READ_VALUE, AdminRecord.PRM_MODIFY_VALUE,
            AdminRecord.PRM_REMOVE_VALUE, AdminRecord.PRM_ADD_VALUE, AdminRecord.PRM_MODIFY_ADMIN,
            AdminRecord.PRM_REMOVE_ADMIN, AdminRecord.PRM_ADD_ADMIN, AdminRecord.PRM_LIST_HANDLES);
        adminValue = new HandleValue(ADMIN_INDEX, "HS_ADMIN", Encoder.encodeAdminRecord(admin));
        resolver = new HandleResolver();
    }

    public void setArchiveRoots(ArchiveAccessContext aac) {
        this.aac = aac;
    }

    /** the roots set by setArchiveRoots, null before */
    public ArchiveAccessContext getArchiveRoots() {
        return aac;
    }

    /**
     * True if the store may be written and the server is home to the handle prefix of the roots
     * (a row '0.NA/prefix' in nas); a handle server decides on each request itself.
     */
    public boolean canWrite() {
        if (resolver != null) {
            return true;
        }
        if (!getStatus() || readOnly || aac == null || aac.getHandlePrefix() == null) {
            return false;
        }
        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT na FROM nas WHERE na = ?")) {
            ps.setBytes(1, Util.encodeString("0.NA/" + aac.getHandlePrefix()));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.error("canWrite: " + e);
            return false;
        }
    }

    public OurURL getObjectURL(String id, int context) throws UnknownNodeException {
        URI uri = getObjectURI(id);
        if (uri == null) {
            throw new UnknownNodeException("Unknown handle: " + id);
        }
        try {
            return new OurURL(aac.inContext(uri, context).toString());
        } catch (MalformedURLException e) {
            logger.warn("getObjectURL: not a URL: " + uri);
            return null;
        }
    }

    /** the URL in table context of the handle given as PID */
    public OurURL getObjectURLForPid(String pid) throws UnknownNodeException {
        return getObjectURL(NodeIdUtils.standardizePID(pid), ArchiveAccessContext.HTTP);
    }

    /** the URL value of the handle, null if the handle does not exist */
    public URI getObjectURI(String id) throws UnknownNodeException {
        HandleValue[] values = getValues(id);
        if (values == null) {
            return null;
        }
        try {
            String url = value(values, URL);
            return url == null ? null : new URI(url);
        } catch (URISyntaxException e) {
            throw new UnknownNodeException("Bad URL in handle " + id + ": " + e);
        }
    }

    public String getObjectId(OurURL url, int context) {
        return getObjectId(url);
    }

    public String getObjectId(OurURL url) {
        try {
            return getObjectId(aac.inTableContext(aac.stringToURI(url.toString())));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** the handle of a PID, null if it does not exist */
    public String getObjectForPID(String pid) {
        String handle = NodeIdUtils.standardizePID(pid);
        return getValues(handle) == null ? null : handle;
    }

    /** the handle whose URL value is the table context URI, null if none (or on a handle server) */
    public String getObjectId(URI uri) {
        List<String> handles = findHandles(URL, uri.toString());
        return handles.isEmpty() ? null : handles.get(0);
    }

    public String[] getObjectsByChecksum(String checksum) {
        return findHandles(CHECKSUM, checksum).toArray(new String[0]);
    }

    public Timestamp getObjectTimestamp(String nodeId) throws UnknownNodeException {
        String t = value(getKnownValues(nodeId), CRAWLTIME);
        return t == null ? null : Timestamp.valueOf(t);
    }

    public Timestamp getObjectFileTime(String nodeId) throws UnknownNodeException {
        String t = value(getKnownValues(nodeId), FILETIME);
        return t == null ? null : Timestamp.valueOf(t);
    }

    /** access info stored as "read rights/write rights" */
    public AccessInfo getObjectAccessInfo(String nodeId) throws UnknownNodeException {
        String ai = value(getKnownValues(nodeId), ACCESSINFO);
        if (ai == null) {
            return null;
        }
        int slash = ai.lastIndexOf('/');
        return AccessInfo.create(ai.substring(0, slash), ai.substring(slash + 1));
    }

    public long getObjectSize(String nodeId) throws UnknownNodeException {
        String size = value(getKnownValues(nodeId), SIZE);
        return size == null ? 0 : Long.parseLong(size);
    }

    public String getObjectChecksum(String nodeId) throws UnknownNodeException {
        return value(getKnownValues(nodeId), CHECKSUM);
    }

    public String getObjectPID(String nodeId) throws UnknownNodeException {
        return value(getKnownValues(nodeId), PID);
    }

    public Path getLocalObjectPath(String nodeId) throws UnknownNodeException {
        OurURL url = getObjectURL(nodeId, ArchiveAccessContext.getFileUrlContext());
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        return Paths.get(url.getFile());
    }

    /** an object is accessible if its size is above 0 */
    public boolean isAccessible(String nodeId) throws UnknownNodeException {
        return getObjectSize(nodeId) > 0;
    }

    public boolean isOnSite(String nodeId) throws UnknownNodeException {
        return Boolean.parseBoolean(value(getKnownValues(nodeId), ONSITE));
    }

    public boolean hasReadAccess(String nodeid, String uid) throws UnknownNodeException {
        AccessInfo ai = getObjectAccessInfo(nodeid);
        return ai != null && ArchiveObjectsDBImpl.hasRights(ai.getReadRights(), uid);
    }

    /**
     * Handles (or their URLs) crawled (or with a file time) since the timestamp, all if it is
     * null; none on a handle server, which cannot list them.
     */
    public String[] getNewArchiveObjectsSince(Timestamp timestamp, boolean onsiteonly, boolean urlformat,
            boolean usefiletime) {
        List<String> result = new ArrayList<String>();
        if (db == null) {
            logger.warn("getNewArchiveObjectsSince: a handle server cannot list its handles");
            return new String[0];
        }
        for (String handle : findHandles(URL, null)) {
            HandleValue[] values = getKnownValues(handle);
            String t = value(values, usefiletime ? FILETIME : CRAWLTIME);
            // a missing time counts as 1970-01-01, as in the archiveobjects table
            Timestamp time = Timestamp.valueOf(t == null ? "1970-01-01 00:00:00" : t);
            if ((timestamp == null || !time.before(timestamp))
                    && (!onsiteonly || Boolean.parseBoolean(value(values, ONSITE)))) {
                result.add(urlformat ? value(values, URL) : handle);
            }
        }
        return result.toArray(new String[0]);
    }

    /** nothing to do: the store holds no open updates */
    public void shutdown() {
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

    public boolean getStatus() {
        return resolver != null || db != null && db.getStatus();
    }

    public boolean moveArchiveObject(String nodeId, URI newUri) {
        return setValue(nodeId, URL, newUri.toString());
    }

    public boolean deleteArchiveObject(String nodeId) throws UnknownNodeException {
        try {
            if (resolver != null) {
                return check(resolver.processRequest(new DeleteHandleRequest(Util.encodeString(nodeId), auth)), nodeId);
            }
            try (PreparedStatement ps = db.getConnection().prepareStatement("DELETE FROM handles WHERE handle = ?")) {
                ps.setBytes(1, Util.encodeString(nodeId));
                if (ps.executeUpdate() == 0) {
                    throw new UnknownNodeException("Unknown handle: " + nodeId);
                }
                return true;
            }
        } catch (HandleException | SQLException e) {
            logger.error("Could not delete handle " + nodeId + ": " + e);
            return false;
        }
    }

    /**
     * Creates the handle nodeId with the values of the object.
     * @throws UpdateInProgressException if the handle cannot be created
     */
    public String newArchiveObject(String nodeId, URI uri, String pid, Timestamp crawltime, boolean onsite, long size,
            Timestamp filetime, AccessInfo accessInfo, String checksum) {
        String[] data = {null, uri.toString(), crawltime == null ? null : crawltime.toString(),
            filetime == null ? null : filetime.toString(), Long.toString(size), Boolean.toString(onsite), checksum,
            accessInfo == null ? null : accessInfo.getReadRights() + "/" + accessInfo.getWriteRights(), pid};
        HandleValue[] values = new HandleValue[resolver == null ? PID : PID + 1];
        for (int i = URL; i <= PID; i++) {
            values[i - 1] = new HandleValue(i, TYPES[i], data[i] == null ? "" : data[i]);
        }
        try {
            if (resolver != null) {
                values[PID] = adminValue;
                AbstractRequest req = new CreateHandleRequest(Util.encodeString(nodeId), values, auth);
                if (!check(resolver.processRequest(req), nodeId)) {
                    throw new UpdateInProgressException("Handle server refused to create handle " + nodeId);
                }
                return nodeId;
            }
            try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO handles (handle, idx, type,"
                    + " data, ttl_type, ttl, timestamp, refs, admin_read, admin_write, pub_read, pub_write)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, ?)")) {
                for (HandleValue v : values) {
                    ps.setBytes(1, Util.encodeString(nodeId));
                    ps.setInt(2, v.getIndex());
                    ps.setBytes(3, v.getType());
                    ps.setBytes(4, v.getData());
                    ps.setShort(5, v.getTTLType());
                    ps.setInt(6, v.getTTL());
                    ps.setInt(7, (int) (System.currentTimeMillis() / 1000));
                    ps.setBoolean(8, v.getAdminCanRead());
                    ps.setBoolean(9, v.getAdminCanWrite());
                    ps.setBoolean(10, v.getAnyoneCanRead());
                    ps.setBoolean(11, v.getAnyoneCanWrite());
                    ps.addBatch();
                }
                ps.executeBatch();
                return nodeId;
            }
        } catch (HandleException | SQLException e) {
            throw new UpdateInProgressException("Could not create handle " + nodeId + ": " + e);
        }
    }

    public boolean setObjectAccessInfo(String nodeId, AccessInfo ai) {
        return setValue(nodeId, ACCESSINFO, ai == null ? "" : ai.getReadRights() + "/" + ai.getWriteRights());
    }

    public boolean setObjectChecksum(String nodeId, String checksum) {
        return setValue(nodeId, CHECKSUM, checksum == null ? "" : checksum);
    }

    public boolean setArchiveObjectFileInfo(String nodeId, long size, Timestamp filetime) {
        return setValue(nodeId, SIZE, Long.toString(size))
            && setValue(nodeId, FILETIME, filetime == null ? "" : filetime.toString());
    }

    /** the values of a handle, null if it does not exist */
    private HandleValue[] getValues(String handle) {
        try {
            if (resolver != null) {
                ResolutionRequest req = new ResolutionRequest(Util.encodeString(handle), null, null, auth);
                req.authoritative = true;
                AbstractResponse resp = resolver.processRequest(req);
                if (resp.responseCode == AbstractMessage.RC_HANDLE_NOT_FOUND) {
                    return null;
                }
                return check(resp, handle) ? ((ResolutionResponse) resp).getHandleValues() : null;
            }
            List<HandleValue> values = new ArrayList<HandleValue>();
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "SELECT idx, type, data FROM handles WHERE handle = ?")) {
                ps.setBytes(1, Util.encodeString(handle));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        values.add(new HandleValue(rs.getInt(1), rs.getBytes(2), rs.getBytes(3)));
                    }
                }
            }
            return values.isEmpty() ? null : values.toArray(new HandleValue[0]);
        } catch (HandleException | SQLException e) {
            logger.error("Could not read handle " + handle + ": " + e);
            return null;
        }
    }

    private HandleValue[] getKnownValues(String handle) throws UnknownNodeException {
        HandleValue[] values = getValues(handle);
        if (values == null) {
            throw new UnknownNodeException("Unknown handle: " + handle);
        }
        return values;
    }

    /** the data of the value at index, null if absent or empty */
    private static String value(HandleValue[] values, int index) {
        for (HandleValue v : values) {
            if (v.getIndex() == index) {
                return v.getData().length == 0 ? null : v.getDataAsString();
            }
        }
        return null;
    }

    private boolean setValue(String handle, int index, String data) {
        try {
            if (resolver != null) {
                HandleValue value = new HandleValue(index, TYPES[index], data);
                AbstractRequest req = new ModifyValueRequest(Util.encodeString(handle), value, auth);
                return check(resolver.processRequest(req), handle);
            }
            try (PreparedStatement ps = db.getConnection().prepareStatement(
                    "UPDATE handles SET data = ?, timestamp = ? WHERE handle = ? AND idx = ?")) {
                ps.setBytes(1, Util.encodeString(data));
                ps.setInt(2, (int) (System.currentTimeMillis() / 1000));
                ps.setBytes(3, Util.encodeString(handle));
                ps.setInt(4, index);
                return ps.executeUpdate() > 0;
            }
        } catch (HandleException | SQLException e) {
            logger.error("Could not set " + TYPES[index] + " of handle " + handle + ": " + e);
            return false;
        }
    }

    /**
     * Handles whose value at index holds data (any data if null) in the SQL store; none on a
     * handle server, which cannot be searched.
     */
    private List<String> findHandles(int index, String data) {
        List<String> handles = new ArrayList<String>();
        if (db == null) {
            return handles;
        }
        try (PreparedStatement ps = db.getConnection().prepareStatement(
                "SELECT handle FROM handles WHERE idx = ? AND (? IS NULL OR data = ?) ORDER BY handle")) {
            ps.setInt(1, index);
            ps.setBytes(2, data == null ? null : Util.encodeString(data));
            ps.setBytes(3, data == null ? null : Util.encodeString(data));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    handles.add(Util.decodeString(rs.getBytes(1)));
                }
            }
        } catch (SQLException e) {
            logger.error("Could not search handles: " + e);
        }
        return handles;
    }

    /** true for success, UnknownNodeException for a missing handle, false with a log otherwise */
    private boolean check(AbstractResponse resp, String handle) throws UnknownNodeException {
        if (resp.responseCode == AbstractMessage.RC_SUCCESS) {
            return true;
        }
        if (resp.responseCode == AbstractMessage.RC_HANDLE_NOT_FOUND) {
            throw new UnknownNodeException("Unknown handle: " + handle);
        }
        logger.error("Handle server refused request for " + handle + ": " + resp);
        return false;
    }
}
