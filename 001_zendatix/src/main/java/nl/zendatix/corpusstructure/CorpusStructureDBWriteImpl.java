package nl.zendatix.corpusstructure;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write access to the corpus structure and archive objects of an archive database. The first
 * change takes the update lock (imdiadmin key UPDATE_IN_PROGRESS), which finishUpdate,
 * freeUpdateInProgressLock and close release; while it is held, other instances cannot move
 * archive objects.
 */
public class CorpusStructureDBWriteImpl extends CorpusStructureDBImpl implements CorpusStructureDBWrite, ArchiveObjectsDBWrite {

    private static Logger _logger = LoggerFactory.getLogger(CorpusStructureDBWriteImpl.class.getName());

    /** in bootstrap mode the link table is rewritten from scratch */
    private boolean clearLinks;

    /**
     *@param dbName     jdbc URL or JNDI name of a DataSource
     *@param bootstrap  true: the first link written replaces all existing links
     *@param user       login or null
     *@param passwd     password or null
     */
    public CorpusStructureDBWriteImpl(String dbName, boolean bootstrap, String user, String passwd) {
        super(dbName, user, passwd, true);
        clearLinks = bootstrap;
    }

    /** takes the update lock, fails with UpdateInProgressException if another instance holds it */
    @Override
    protected void beginWrite() {
        if (lockToken != null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        update("INSERT INTO imdiadmin (name, value) VALUES (?, ?) ON CONFLICT (name) DO NOTHING", LOCK_KEY, token);
        if (!token.equals(value("SELECT value FROM imdiadmin WHERE name = ?", LOCK_KEY))) {
            throw new UpdateInProgressException("Another update is in progress");
        }
        lockToken = token;
    }

    public boolean replaceDescendantAccessRights(String nodeId, String onlyFor, String rights, int accessLevel) throws UnknownNodeException {
        int n = known(nodeId);
        return checkWrite() && update("UPDATE archiveobjects SET readrights = ?, writerights = ?, accesslevel = ? "
                + "WHERE (nodeid = ? OR nodeid IN (SELECT nodeid FROM corpusstructure WHERE vpath LIKE ?)) "
                + "AND (CAST(? AS text) IS NULL OR readrights = ?)",
                rights, rights, accessLevel, n, below(nodeId), onlyFor, onlyFor) >= 0;
    }

    public boolean addCorpusStructureEntry(String nodeId, String vpath, boolean canonical) {
        if (!checkWrite()) {
            return false;
        }
        if (clearLinks) {
            _logger.info("Bootstrap: replacing all links");
            update("DELETE FROM corpusstructure");
            clearLinks = false;
        }
        int n = toInt(nodeId);
        Integer parent = vpath.length() == 0 ? null : toInt(vpath.substring(vpath.lastIndexOf('/') + 1));
        if (update("UPDATE corpusstructure SET canonical = ? WHERE nodeid = ? AND vpath = ?", canonical, n, vpath) > 0) {
            return true;
        }
        return update("INSERT INTO corpusstructure (nodeid, vpath, canonical, parentid) VALUES (?, ?, ?, ?)",
                n, vpath, canonical, parent) == 1;
    }

    public boolean setNodeData(String nodeId, int nodeType, String name, String title, String format) {
        return checkWrite() && update("INSERT INTO nodes (nodeid, nodetype, name, title, format) VALUES (?, ?, ?, ?, ?) "
                + "ON CONFLICT (nodeid) DO UPDATE SET nodetype = EXCLUDED.nodetype, name = EXCLUDED.name, "
                + "title = EXCLUDED.title, format = EXCLUDED.format",
                toInt(nodeId), nodeType, name, title, format) == 1;
    }

    public boolean removeLink(String parentNodeId, String childNodeId) {
        if (!checkWrite()) {
            return false;
        }
        int child = toInt(childNodeId);
        boolean removed = false;
        for (Object[] row : rows("SELECT vpath FROM corpusstructure WHERE nodeid = ? AND parentid = ?", child, toInt(parentNodeId))) {
            String vpath = (String) row[0];
            update("DELETE FROM corpusstructure WHERE nodeid = ? AND vpath = ?", child, vpath);
            update("DELETE FROM corpusstructure WHERE vpath LIKE ?", vpath + "/" + childNodeId + "%");
            removed = true;
        }
        return removed;
    }

    public boolean deleteCorpusNode(String nodeId) throws UnknownNodeException {
        int n = known(nodeId);
        return checkWrite() && update("DELETE FROM corpusstructure WHERE nodeid = ? OR vpath LIKE ?", n, below(nodeId)) >= 0;
    }

    public void setSearchServletURL(String url) {
        if (checkWrite()) {
            update("INSERT INTO imdiadmin (name, value) VALUES ('SEARCH_SERVLET_URL', ?) "
                    + "ON CONFLICT (name) DO UPDATE SET value = EXCLUDED.value", url);
        }
    }

    public String getSearchServletURL() {
        return getAdminKey("SEARCH_SERVLET_URL");
    }

    /** ends an update: makes sure the indexes exist and releases the update lock */
    public void finishUpdate() {
        if (!getStatus()) {
            return;
        }
        update("CREATE INDEX IF NOT EXISTS corpusstructure_nodeid ON corpusstructure (nodeid)");
        update("CREATE INDEX IF NOT EXISTS corpusstructure_parentid ON corpusstructure (parentid)");
        update("CREATE INDEX IF NOT EXISTS corpusstructure_vpath ON corpusstructure (vpath text_pattern_ops)");
        freeUpdateInProgressLock();
    }
}
