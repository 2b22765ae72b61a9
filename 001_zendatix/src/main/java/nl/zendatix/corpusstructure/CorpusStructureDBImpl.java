/*
 * Answers the corpus structure queries by running SQL over the corpusstructure, nodes and
 * archiveobjects tables and turning each numeric nodeid back into an id string with
 * NodeIdUtils.TONODEID. Most public methods first pass the id through known, so ids absent from
 * all three sources fail with UnknownNodeException before any query runs. Subtree queries match
 * vpaths with the LIKE pattern from below, while direct child and parent queries use the parentid
 * column. Higher-level answers such as name paths, canonical parents and name resolution are built
 * from getCorpusNode, getParentNodes and getCanonicalVPath rather than from their own SQL.
 */
package nl.zendatix.corpusstructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Read access to the corpus structure (tables corpusstructure and nodes) and the archive
 * objects of an archive database.
 */
public class CorpusStructureDBImpl extends ArchiveObjectsDBImpl implements CorpusStructureDB {

    /** node types that are no resources: session, corpus, no node info, catalogue */
    private static final int NO_RESOURCE = Node.SESSION | Node.CORPUS | Node.NO_NODE_INFO | Node.CATALOGUE;

    /** read-only instance */
    public CorpusStructureDBImpl(String dbName) {
        // Passes bootstrap as false, so the read-only constructor below does all the work.
        this(dbName, false, null, null);
    }

    /** read-only instance; bootstrap is unused here */
    public CorpusStructureDBImpl(String dbName, boolean bootstrap, String user, String passwd) {
        // The writable flag is always false here, whatever bootstrap is; only the protected
        // constructor can open a writable connection.
        super(dbName, false, user, passwd);
    }

    protected CorpusStructureDBImpl(String dbName, String user, String passwd, boolean writable) {
        super(dbName, writable, user, passwd);
    }

    /** LIKE pattern of the vpaths of all descendants */
    protected static String below(String nodeId) {
        // The closing '#' of an id keeps matches exact: for MPI5# the pattern %/MPI5#% matches
        // /MPI1#/MPI5#/MPI9# but not /MPI1#/MPI50#.
        return "%/" + nodeId + "%";
    }

    /** fails for ids that are neither archive object nor node */
    protected int known(String nodeId) throws UnknownNodeException {
        // The returned number is what the callers bind into their queries, so checking and
        // converting happen in one call.
        int n = toInt(nodeId);
        if (!isArchiveObject(n) && value("SELECT nodeid FROM nodes WHERE nodeid = ?", n) == null
                && value("SELECT nodeid FROM corpusstructure WHERE nodeid = ?", n) == null) {
            throw new UnknownNodeException("Unknown node: " + nodeId);
        }
        return n;
    }

    /**
     * Expects the columns in the order nodeid, nodetype, name, title, as every caller selects
     * them.
     */
    private Node toNode(Object[] row) {
        return new Node(NodeIdUtils.TONODEID(((Number) row[0]).intValue()), ((Number) row[1]).intValue(),
                (String) row[2], (String) row[3]);
    }

    public Node getNode(String nodeId) throws UnknownNodeException {
        List<Object[]> r = rows("SELECT nodeid, nodetype, name, title FROM nodes WHERE nodeid = ?", known(nodeId));
        return r.isEmpty() ? null : toNode(r.get(0));
    }

    public CorpusNode getCorpusNode(String nodeId) throws UnknownNodeException {
        // Rows are sorted by vpath, so when several links are canonical the one with the smallest
        // vpath is reported.
        List<Object[]> r = rows("SELECT vpath, canonical FROM corpusstructure WHERE nodeid = ? ORDER BY vpath", known(nodeId));
        String canonical = null;
        String[] vpaths = new String[r.size()];
        for (int i = 0; i < vpaths.length; i++) {
            vpaths[i] = (String) r.get(i)[0];
            if ((Boolean) r.get(i)[1] && canonical == null) {
                canonical = vpaths[i];
            }
        }
        return new CorpusNode(nodeId, canonical, vpaths);
    }

    /** the top node (vpath ""), MPI0# while there is none */
    public String getRootNodeId() {
        // Canonical top links come first, then the lowest nodeid, so the choice is stable when
        // several nodes have an empty vpath.
        String[] r = ids("SELECT nodeid FROM corpusstructure WHERE vpath = '' ORDER BY canonical DESC, nodeid");
        return r.length == 0 ? NodeIdUtils.TONODEID(0) : r[0];
    }

    public String[] getSubnodes(String nodeId) throws UnknownNodeException {
        // DISTINCT makes a child linked twice under the same parent appear once.
        return ids("SELECT DISTINCT nodeid FROM corpusstructure WHERE parentid = ? ORDER BY nodeid", known(nodeId));
    }

    public Node[] getChildrenNodes(String nodeId) throws UnknownNodeException {
        // Only children that have a row in nodes are returned, so this can give fewer entries than
        // getSubnodes.
        List<Object[]> r = rows("SELECT nodeid, nodetype, name, title FROM nodes WHERE nodeid IN "
                + "(SELECT nodeid FROM corpusstructure WHERE parentid = ?) ORDER BY nodeid", known(nodeId));
        Node[] result = new Node[r.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toNode(r.get(i));
        }
        return result;
    }

    public long getChildrenCount(String nodeId) throws UnknownNodeException {
        // Counts distinct child ids, so a child with two links under this parent counts once.
        return getSubnodes(nodeId).length;
    }

    public boolean hasChildren(String nodeId) throws UnknownNodeException {
        return getChildrenCount(nodeId) > 0;
    }

    /** null if the node has no parents */
    public String[] getParentNodes(String nodeId) throws UnknownNodeException {
        // Top-level links have a null parentid and are skipped.
        String[] r = ids("SELECT DISTINCT parentid FROM corpusstructure WHERE nodeid = ? AND parentid IS NOT NULL ORDER BY parentid",
                known(nodeId));
        return r.length == 0 ? null : r;
    }

    public String[] getDescendants(String nodeId, int nodeType, String format) throws UnknownNodeException {
        // A null format becomes a null array, which matches allows for every format.
        return getDescendants(nodeId, nodeType, format == null ? null : new String[] {format});
    }

    public String[] getDescendants(String nodeId, int nodeType, String[] formats) throws UnknownNodeException {
        return getDescendants(nodeId, nodeType, formats, null, false);
    }

    /**
     * Descendants of the node.
     *
     *@param nodeType  bit mask of node types, 0 or less for all
     *@param formats   allowed formats, null or empty for all
     *@param user      only nodes the user may read, null for all
     *@param onsite    only onsite nodes
     */
    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean onsite) throws UnknownNodeException {
        known(nodeId);
        List<String> result = new ArrayList<String>();
        // The left joins keep descendants that have no node data or archive object, and DISTINCT
        // collapses a node reached through several links.
        for (Object[] row : rows("SELECT DISTINCT c.nodeid, n.nodetype, n.format, a.onsite, a.readrights FROM corpusstructure c "
                + "LEFT JOIN nodes n ON n.nodeid = c.nodeid LEFT JOIN archiveobjects a ON a.nodeid = c.nodeid "
                + "WHERE c.vpath LIKE ? ORDER BY c.nodeid", below(nodeId))) {
            if (matches(row, nodeType, formats, user, onsite)) {
                result.add(NodeIdUtils.TONODEID(((Number) row[0]).intValue()));
            }
        }
        return result.toArray(new String[0]);
    }

    /** row: nodeid, nodetype, format, onsite, readrights */
    private static boolean matches(Object[] row, int nodeType, String[] formats, String user, boolean onsite) {
        // A node without a nodes row counts as NO_NODE_INFO (32), so it is dropped by a mask such
        // as SESSION (1) but kept when nodeType is 0.
        int type = row[1] == null ? Node.NO_NODE_INFO : ((Number) row[1]).intValue();
        // Types are bit flags: with the mask SESSION | CATALOGUE (129), a catalogue of type 128
        // passes because 128 & 129 is not 0.
        return (nodeType <= 0 || (type & nodeType) != 0)
                && (formats == null || formats.length == 0 || Arrays.asList(formats).contains(row[2]))
                && (user == null || hasRights((String) row[4], user))
                && (!onsite || Boolean.TRUE.equals(row[3]));
    }

    public CorpusNode[] getDescendantResources(String nodeId, boolean onsiteOnly, String userToRead, String userToWrite) throws UnknownNodeException {
        known(nodeId);
        List<CorpusNode> result = new ArrayList<CorpusNode>();
        // NO_RESOURCE is 1 | 2 | 32 | 128 = 163, so only the types 4, 8, 16 and 64 pass; when
        // onsiteOnly is false, NOT ? is true and the onsite value is ignored.
        for (Object[] row : rows("SELECT DISTINCT c.nodeid, a.readrights, a.writerights FROM corpusstructure c "
                + "JOIN nodes n ON n.nodeid = c.nodeid JOIN archiveobjects a ON a.nodeid = c.nodeid "
                + "WHERE c.vpath LIKE ? AND (n.nodetype & ?) = 0 AND (a.onsite OR NOT ?) ORDER BY c.nodeid",
                below(nodeId), NO_RESOURCE, onsiteOnly)) {
            if ((userToRead == null || hasRights((String) row[1], userToRead))
                    && (userToWrite == null || hasRights((String) row[2], userToWrite))) {
                // Builds each result with getCorpusNode, which runs one more query per matching
                // node.
                result.add(getCorpusNode(NodeIdUtils.TONODEID(((Number) row[0]).intValue())));
            }
        }
        return result.toArray(new CorpusNode[0]);
    }

    public String[] getSessions(String nodeId) throws UnknownNodeException {
        return getDescendants(nodeId, Node.SESSION, (String[]) null);
    }

    public String[] getSessionsAndCatalogues(String nodeId) throws UnknownNodeException {
        return getDescendants(nodeId, Node.SESSION | Node.CATALOGUE, (String[]) null);
    }

    /** onlyAvailable: only objects found (size above 0) when crawled */
    public String[] getResourcesFromArchive(int nodeType, String[] formats, String user, boolean onlyAvailable, boolean onlyOnSite) {
        List<String> result = new ArrayList<String>();
        // Not restricted to a subtree: every resource with an archive object is scanned, and the
        // size test applies only when onlyAvailable is true.
        for (Object[] row : rows("SELECT n.nodeid, n.nodetype, n.format, a.onsite, a.readrights FROM nodes n "
                + "JOIN archiveobjects a ON a.nodeid = n.nodeid WHERE (n.nodetype & ?) = 0 AND (a.size > 0 OR NOT ?) ORDER BY n.nodeid",
                NO_RESOURCE, onlyAvailable)) {
            if (matches(row, nodeType, formats, user, onlyOnSite)) {
                result.add(NodeIdUtils.TONODEID(((Number) row[0]).intValue()));
            }
        }
        return result.toArray(new String[0]);
    }

    /** String[] {nodeid, readrights, writerights} for every resource */
    public List getResourcesAccessInfo() {
        List<String[]> result = new ArrayList<String[]>();
        for (Object[] row : rows("SELECT n.nodeid, a.readrights, a.writerights FROM nodes n JOIN archiveobjects a ON a.nodeid = n.nodeid "
                + "WHERE (n.nodetype & ?) = 0 ORDER BY n.nodeid", NO_RESOURCE)) {
            // Gives the raw read and write rights strings, with no check for any user.
            result.add(new String[] {NodeIdUtils.TONODEID(((Number) row[0]).intValue()), (String) row[1], (String) row[2]});
        }
        return result;
    }

    /** null if the node is not linked canonically */
    public String getCanonicalVPath(String nodeId) throws UnknownNodeException {
        return getCorpusNode(nodeId).getCanonicalVPath();
    }

    /** the names along the canonical vpath and the node's own, as "/root/sub/node" */
    public String getNamePath(String nodeId) throws UnknownNodeException {
        String vpath = getCanonicalVPath(nodeId);
        if (vpath == null) {
            throw new UnknownNodeException("Node not linked in the corpus structure: " + nodeId);
        }
        StringBuilder sb = new StringBuilder();
        // For vpath /MPI1#/MPI5# and node MPI9#, the split gives an empty string followed by the
        // three ids, and the empty string is skipped.
        for (String id : (vpath + "/" + nodeId).split("/")) {
            if (id.length() > 0) {
                String name = (String) value("SELECT name FROM nodes WHERE nodeid = ?", toInt(id));
                // An id without a stored name stays in the path as it is.
                sb.append('/').append(name == null ? id : name);
            }
        }
        return sb.toString();
    }

    /** one name path per id, null for ids not linked */
    public String[] translateToNamePath(String[] nodeids) throws UnknownNodeException {
        String[] result = new String[nodeids.length];
        for (int i = 0; i < nodeids.length; i++) {
            // Checking the canonical vpath first turns an unlinked id into null instead of the
            // exception thrown by getNamePath; an id that is not known at all still throws.
            result[i] = getCanonicalVPath(nodeids[i]) == null ? null : getNamePath(nodeids[i]);
        }
        return result;
    }

    /** the node named name among the siblings of an annotation (resources of its sessions) */
    public String resolveNameInAnnotationContext(String annotationNodeId, String name, String function) throws UnknownNodeException {
        String[] parents = getParentNodes(annotationNodeId);
        // Parents are tried in ascending id order, and the first session with a matching child
        // wins.
        for (int i = 0; parents != null && i < parents.length; i++) {
            String id = resolveNameInSessionContext(parents[i], name, function);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /** the child of the session with this name, null if none; function is not stored and not used */
    public String resolveNameInSessionContext(String sessionNodeId, String name, String function) throws UnknownNodeException {
        // When several children share the name, the lowest nodeid is returned.
        String[] r = ids("SELECT n.nodeid FROM nodes n JOIN corpusstructure c ON c.nodeid = n.nodeid WHERE c.parentid = ? AND n.name = ? ORDER BY n.nodeid",
                known(sessionNodeId), name);
        return r.length == 0 ? null : r[0];
    }

    /** last node of the canonical vpath, null for the top node or an unlinked node */
    public String getCanonicalParent(String nodeId) throws UnknownNodeException {
        String vpath = getCanonicalVPath(nodeId);
        // For /MPI1#/MPI5# this gives MPI5#; an empty vpath, meaning the top node, gives null.
        return vpath == null || vpath.length() == 0 ? null : vpath.substring(vpath.lastIndexOf('/') + 1);
    }

    public String getAdminKey(String name) {
        // Reads a single value from the imdiadmin table, the table the writable subclass uses for
        // the update lock.
        return (String) value("SELECT value FROM imdiadmin WHERE name = ?", name);
    }
}
