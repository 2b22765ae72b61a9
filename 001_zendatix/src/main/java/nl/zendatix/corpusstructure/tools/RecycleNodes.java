package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.CorpusStructureDBWrite;
import nl.zendatix.corpusstructure.CorpusStructureDBWriteImpl;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.imdidb.IMDIDB;
import nl.zendatix.imdidb.IMDIDBImpl;
import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-use node id's for new files where possible.
 *
 */
public class RecycleNodes {

    /**
     * Output channel for messages, both warnings and information.
     */
    private static Logger _logger = LoggerFactory.getLogger(RecycleNodes.class.getName());

    /**
     * If set, nothing harmful will be done.
     */
    private boolean _simulate = true;

    /**
     * Access to database to adminster url list.
     */
    private ArchiveObjectsDBWrite _aodbwr = null;

    /**
     * Access to database to reset archive information.
     */
    private CorpusStructureDBWrite _csdbwr = null;

    /**
     * Access to database to reset archive information.
     */
    private IMDIDB _imdidb = null;

    /**
     * Access to database wrapper, to get list of known URIs.
     */
    private DBConnection _con = null;

    /**
     * Table of all known URIs, to support cross deletion.
     */
    private TreeMap _knownURIs = new TreeMap();

    /**
     * Table of all new URIs, needing node ids.
     */
    private TreeSet _newURIs = new TreeSet();

    /**
     * Set up to access database.
     *
     *@param           jdbc  URL to database
     *@param           user  Database login id, or 'sim'
     *@param           pass  Password, or 'sim'
     */
    public RecycleNodes(String jdbc, String user, String pass) {
        // The user name "sim" turns on simulation and drops both credentials.
        _simulate = false;
        if ("sim".equals(user)) {
            _simulate = true;
            user = null;
            pass = null;
        }
        // This raw connection only serves the LIKE query in addToPool.
        _con = new DBConnection(jdbc, null, null, "RecycleNodes");
        if (_con == null || !_con.getStatus()) {
            throw new RuntimeException("Failed to open raw CorpusStructureDB");
        }
        // One object serves as both the archive-objects and the corpus-structure writer.
        CorpusStructureDBWriteImpl db = new CorpusStructureDBWriteImpl(jdbc, false, user, pass);
        _aodbwr = db;
        _csdbwr = db;
        if (db == null || !db.getStatus()) {
            throw new RuntimeException("Failed to open CorpusStructureDB");
        }
        _imdidb = new IMDIDBImpl(jdbc, false, user, pass);
    }

    /**
     * The usual clean-up after use.
     */
    public void close() {
        _knownURIs.clear();
        _newURIs.clear();
        _con.close();
        _aodbwr.close();
        _csdbwr.close();
        _imdidb.close();
    }



    /**
     * Walk directory and dependents.
     * Files known to the database are removed from the known list,
     * unknown files are collected as new.
     *
     *@param  f                Any filesystem object in context
     *@param isIgnorableDir   True if we found a path 'sessions' or 'corpman'.
     */
    private void walkDirectory(File f, boolean isIgnorableDir) {
        if (f.isDirectory()) {
            // Once set, the ignorable flag is passed to every file and directory below.
            if (f.getAbsolutePath().endsWith(File.separator + "sessions") ||
                f.getAbsolutePath().endsWith(File.separator + "corpman")) {
                // Files below 'sessions' and 'corpman' directories do not need new node ids.
                _logger.info("Found 'sessions' or 'corpman' directory: " + f.getAbsolutePath());
                isIgnorableDir = true;
            }
            String list[] = f.list();
            // list() returns null for an unreadable directory; its whole subtree is skipped.
            if (list == null) {
                _logger.warn("Cannot read directory, skipped: " + f.getAbsolutePath());
                return;
            }
            for (int i = 0; i < list.length; i++) {
                walkDirectory(new File(f, list[i]), isIgnorableDir);
            }
            return;
        }

        // Not a directory, must be a file.
        f = f.getAbsoluteFile();
        // The file URI is put into the table form so it matches the URLs loaded by addToPool.
        URI tabUri = _aodbwr.getArchiveRoots().inTableContext(f.toURI());
        // Removing matched entries leaves in the map only database entries without a file, the
        // dead items.
        String nodeid = (String) _knownURIs.remove(tabUri);
        if (nodeid != null) {
            // File already has a node id.
            return;
        }

        // These checks come after the known-URI lookup, so a file that already has a node still
        // uses up its database entry.
        if (f.getName().equalsIgnoreCase("standard-session.cfg") ||
            f.getName().equalsIgnoreCase("IMDI_3.0.xsd")) {
            // No problem, ignore IMDI tool config files.
            _logger.debug("Skipping 'IMDI_3.0.xsd' or 'standard-session.cfg': " +
                f.getAbsolutePath());
            return;
        }

        if (f.getAbsolutePath().indexOf(" ") != -1 || f.getAbsolutePath().indexOf("%") != -1) {
            // Spaces or percent signs are not accepted in file names.
            _logger.warn("Skipping file with invalid name with spaces or percent signs: " +
                f.getAbsolutePath());
            return;
        }

        // Files under 'sessions' or 'corpman' that are not yet known are neither recycled nor
        // reported.
        if (isIgnorableDir) {
            _logger.debug("Ignorable file has no nodeid yet, no problem: " + f.getAbsolutePath());
            return;
        }

        // We need a new node id for this file.
        _newURIs.add(tabUri);
    }

    /**
     * Reset the archive metadata for the given node.
     *
     *@param nodeid       The node to change
     */
    private void resetData(String nodeid) {
        try {
            // Parent links are only logged in simulation; a node unknown here still gets the
            // resets below.
            String[] parents = _csdbwr.getParentNodes(nodeid);
            for (int i = 0; (parents != null) && i < parents.length; i++) {
                _logger.warn("Node " + nodeid + " was still linked, removing link from parent: " +
                    parents[i]);
                if (!_simulate) { _csdbwr.removeLink(parents[i], nodeid); }
            }
        } catch (UnknownNodeException une) {
        }

        if (_simulate) {
            return;
        }

        try { _csdbwr.deleteCorpusNode(nodeid); } catch (UnknownNodeException une) {
        }
        // The node keeps its id, but access, checksum, size (0) and timestamp (epoch 0) are
        // blanked.
        _aodbwr.setObjectAccessInfo(nodeid, AccessInfo.create("cleared", "cleared"));
        _aodbwr.setObjectChecksum(nodeid, null);
        _aodbwr.setArchiveObjectFileInfo(nodeid, 0, new Timestamp(0));
        // IMDI data is only removed for node types 1 and 128.
        if(_csdbwr.getNode(nodeid).getNodeType() == 1 || _csdbwr.getNode(nodeid).getNodeType() == 128){
            try {
                _logger.info("[4] Trying to delete node: " + nodeid + " with type: " + _csdbwr.getNode(nodeid).getNodeType() );
                _imdidb.deleteIMDINode(nodeid);
            } catch (UnknownNodeException une) {
            }
        }
    }

    /**
     * Compile list of all DB files below directory.
     *
     *@param  directory  Top level to get list from.
     *@exception SQLException
     */
    private void addToPool(File directory) throws SQLException {
        File f = directory.getAbsoluteFile();
        URI tabUri = _aodbwr.getArchiveRoots().inTableContext(f.toURI());
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Every stored URL starting with the directory's table URI is loaded, including those
            // in all subdirectories.
            ps = _con.getConnection().prepareStatement("SELECT NODEID, URL FROM ARCHIVEOBJECTS WHERE URL LIKE ?");
            ps.setString(1, tabUri.toString() + "%");
            rs = ps.executeQuery();
            while (rs.next()) {
                String nodeid = NodeIdUtils.TONODEID(rs.getInt("NODEID"));
                String uri = rs.getString("URL");
                try {
                    // Malformed URLs never enter the pool, so their nodes are neither recycled nor
                    // reset.
                    _knownURIs.put(new URI(uri), nodeid);
                } catch (URISyntaxException use) {
                    _logger.warn("Ignored malformed URI: " + uri);
                }
            }
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    _logger.debug("Failed to close PreparedStatement in addToPool? " + e);
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    _logger.debug("Failed to close ResultSet in addToPool? " + e);
                }
            }
        }
    }

    /**
     *
     *@param  directory  Top directory to recycle.
     */
    public synchronized void recycle(File directory) {
        // State from an earlier call is dropped, so each run starts from the database alone.
        _knownURIs.clear();
        _newURIs.clear();

        try {
            addToPool(directory);
        } catch (SQLException sqle) {
            _logger.error("Failed to fetch list of DB items, aborting: " + sqle);
            return;
        }
        int dbItems = _knownURIs.size();
        walkDirectory(directory, false);
        int deadItems = _knownURIs.size();
        // For example, 10 database items with 3 left after the walk gives 7 used. With 5 new
        // files, 3 are moved and none are surplus. With 2 new files, 2 are moved and 1 is surplus.
        int usedItems = dbItems - deadItems;
        int newItems = _newURIs.size();
        int movedItems = newItems > deadItems ? deadItems : newItems;
        int surplusItems = deadItems > newItems ? deadItems - newItems : 0;

        _logger.info("Found " + usedItems + " used DB/file pairs, " + deadItems +
            " dead DB items and " + newItems + " new files: " + movedItems +
            " of them will get a recycled DB item, " + surplusItems + " DB items will stay unused");

        // New files and dead nodes are paired in sorted URI order, not by any likeness between old
        // and new paths.
        while ((!_newURIs.isEmpty()) && (!_knownURIs.isEmpty())) {
            URI freshURI = (URI)_newURIs.first();
            _newURIs.remove(freshURI);
            URI droppedURI = (URI)_knownURIs.firstKey();
            String recycledNode = (String)_knownURIs.remove(droppedURI);
            _logger.debug("Recycle node: " + recycledNode + " Old URI: " + droppedURI + " New URI: " + freshURI);
            if (_simulate) {
                continue;
            }
            // After a failed move the node has already left the dead pool, so it is not reset, and
            // the file stays without a node.
            if (!_aodbwr.moveArchiveObject(recycledNode, freshURI)) {
                _logger.warn("Warning: Failed to change URI of " + recycledNode + " to: " + freshURI);
                continue;
            }
            // The reset runs after the move, so the recycled node carries no metadata of the file
            // it used to point to.
            resetData(recycledNode);
        }

        // Surplus dead nodes keep their old URL but lose their details; in simulation resetData
        // only logs.
        while (!_knownURIs.isEmpty()) {
            URI deadURI = (URI)_knownURIs.firstKey();
            String deadNode = (String)_knownURIs.remove(deadURI);
            _logger.debug("Dead DB node " + deadNode + ", removing details: " + deadURI);
            resetData(deadNode);
        }

        // Files beyond the number of dead nodes get no node id; they are only logged.
        while (!_newURIs.isEmpty()) {
            URI freshURI = (URI)_newURIs.first();
            _newURIs.remove(freshURI);
            _logger.debug("Orphan file: " + freshURI);
        }

        _newURIs.clear();
    }

    /**
     * When called from command line, needs the following arguments:
     *   JDBC,USER,PASS DIRECTORY
     *
     *@param  args              The command line arguments.
     */
    public static void main(String[] args) {
        System.out.println("RecycleNodes:  Re-use DB items w/o corresponding files, to give");
        System.out.println("  files w/o corresponding DB items their own (recycled) DB item.");
        System.out.println("Dependencies:  log4j.jar log4jconfig/ postgres-jdbc.jar");
        System.out.println("Command line:  java RecycleNodes JDBC USER PASS DIRECTORY");
        System.out.println("Simulation mode example:");
        System.out.println(
            "java RecycleNodes jdbc:postgresql://HOST/corpusstructure sim sim /somewhere/");
        // The usage text is printed before the arguments are read, so it shows even when fewer
        // than four are given.
        File dir = new File(args[3]);
        RecycleNodes recycler = new RecycleNodes(args[0], args[1], args[2]);
        try {
            recycler.recycle(dir);
        } finally {
            // The connections are closed even if recycle throws.
            recycler.close();
        }
    }

}
