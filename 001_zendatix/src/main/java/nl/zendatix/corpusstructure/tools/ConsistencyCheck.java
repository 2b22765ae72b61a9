/*
 * Walks the archive-object ids reported by the archive-objects side, or one id given with -node,
 * and grades each node by its URI, accessibility and file time. It then checks the
 * corpus-structure side of that node: its type, links, canonical path, parents, and whether each
 * parent really lists it as a child. Both sides are served by one database object, which main
 * assigns to the static ao and cs fields before any check runs. For each node, main calls
 * checkNodeAO first and passes its grade to checkNodeCS. Parents and children that disagree are
 * collected in sorted static sets, which listBadOnes cross-tabulates after the loop.
 */
package nl.zendatix.corpusstructure.tools;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusNode;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.UnknownNodeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl through entire AO and check out all archive objects, to find errors in
 * the CorpusStructureDB for nodes in the ArchiveObjectsDB. It does not make
 * changes to the DB.
 **/
public class ConsistencyCheck {
    private static Logger logger = LoggerFactory.getLogger(ConsistencyCheck.class.getName());

    /**
     * Both refer to the same database instance once main has connected; every check method reads
     * them, so none may run before main sets them.
     */
    private static ArchiveObjectsDB ao;
    private static CorpusStructureDB cs;
    /**
     * Cache of subnode id arrays keyed by node id, filled and flushed only by getSubnodes;
     * subnodeCount totals the lengths of the cached arrays, not the number of keys.
     */
    private static Hashtable subnodeHash = new Hashtable();
    private static int subnodeCount = 0;

    /**
     * NC sets hold parents that do not list a child claiming them, and those claiming children; SN
     * holds parents whose subnode lookup threw. TreeSet keeps the final report sorted and without
     * duplicates.
     */
    private static TreeSet badParentsNC = new TreeSet();
    private static TreeSet badParentsSN = new TreeSet();
    private static TreeSet badChildrenNC = new TreeSet();

    /**
     * Get subnodes of a node. This caches the results and sometimes purges the cache.
     */
    private static String[] getSubnodes(String nodeid) throws UnknownNodeException {
        // A hit returns the cached array itself, so callers must not modify it.
        String[] result = (String[]) subnodeHash.get(nodeid);
        if (result != null) {
            return result;
        }

        result = cs.getSubnodes(nodeid);
        // A null result is not cached, so it is looked up again on every call.
        if (result == null) {
            return result;
        }

        // The flush is done before adding, so the cache can pass the cap: with 349,990 held, a
        // 20-entry result is stored (350,010), and the next miss clears everything before storing
        // its own result.
        if (subnodeCount > 350_000) {
            logger.info("CS: Flushed getSubnodes cache, had " + subnodeCount + " subnodes of " + subnodeHash.size() + " nodes");
            subnodeHash.clear();
            subnodeCount = 0;
        }

        subnodeCount += result.length;
        subnodeHash.put(nodeid, result);

        return result;
    }

    /**
     * Returns int: -1 (bad node, should not be linked), 0 (dead link, not fully
     * accessible), 1 (normal node).
     */
    private static int checkNodeAO(String nodeid) throws UnknownNodeException {
        URI uri = ao.getObjectURI(nodeid);
        // The grade starts at 1 and only ever goes down: a missing or non-http URI gives -1, and
        // an http URI that is not accessible gives 0.
        int shouldBeLinked = 1;

        boolean isAccessible = ao.isAccessible(nodeid);
        // The prefix test also accepts https URIs. Accessibility only chooses the log level here;
        // the grade is -1 either way.
        if (uri == null || !uri.toString().startsWith("http")) {
            if (isAccessible) {
                logger.error("AO: Bad accessible URI, not http:  " + uri + " " + nodeid);
            } else {
                logger.info("AO: Bad inaccessible URI, not http:  " + uri + " " + nodeid);
            }
            shouldBeLinked = -1;
        } else if (!isAccessible) {
            logger.info("AO: Normal URI but inaccessible:  " + uri + " " + nodeid);
            shouldBeLinked = 0;
        }
        // A missing crawl time is logged but does not change the grade.
        if (ao.getObjectTimestamp(nodeid) == null) {
            logger.warn("AO: No crawltime:       " + uri + " " + nodeid);
        }
        if (ao.getObjectFileTime(nodeid) == null) {
            if (isAccessible) {
                logger.info("AO: No file time known for accessible URI: " + uri + " " + nodeid);
            }
            if (!isAccessible) {
                logger.debug("AO: No file time known for inaccessible URI: " + uri + " " + nodeid);
            }
            // A missing file time lowers a normal node to 0 but leaves -1 as it is; an accessible
            // http URI with no file time therefore returns 0.
            if (shouldBeLinked > 0) {
                shouldBeLinked = 0;
            }
        }

        return shouldBeLinked;
    }

    /**
     * Check node. Nodes are linked with various levels of success: full,
     * incomplete or not at all. Results are logged.
     * @param nodeid the id
     * @param relevance 1 for normal nodes, 0 for nodes with dead links, -1 for
     * bad nodes that should not even be in the AO
     */
    private static void checkNodeCS(String nodeid, int relevance) {
        // get node info, most importantly the type
        Node node;
        try {
            node = cs.getNode(nodeid);
        } catch (UnknownNodeException une) {
            node = null;
        }

        if (node == null) { // No node info. Can't do anything without that.
            // Without node info, only the canonical vpath shows whether the node is linked; a -1
            // grade gets no message on this path.
            String vp;
            try {
                vp = cs.getCanonicalVPath(nodeid);
            } catch (UnknownNodeException une) {
                vp = null;
            }
            if (vp == null) {
                if (relevance == 0) {
                    logger.info("CS: Not fully accessible unlinked node has no corpusnode data: " + nodeid);
                }
                if (relevance == 1) {
                    logger.info("CS: Normal unlinked node has no corpusnode data: " + nodeid);
                }
            } else {
                if (relevance == 0) {
                    logger.warn("CS: Not fully accessible but linked node has no corpusnode data: " + nodeid + " canonical vpath: " + vp);
                }
                if (relevance == 1) {
                    logger.error("CS: Normal linked node has no corpusnode data: " + nodeid + " canonical vpath: " + vp);
                }
            }
            return;
        }

        // Construct node info and get stuff from AO and CS
        // Node types: 1 = session, 2 = corpus, 128 = catalogue
        String info = " CN[resource " + node.getName() + " ...]";
        if (node.getNodeType() == 1 ||
                node.getNodeType() == 2 ||
                node.getNodeType() == 128) {
            // Line breaks in the name and title are replaced by a visible marker, so each log
            // entry stays on one line.
            info = " CN[name=" + (node.getName() != null ? node.getName().replaceAll("\n", "**LF**") : "null") +
                    " title=" + (node.getTitle() != null ? node.getTitle().replaceAll("\n", "**LF**") : "null") + "]";
        }

        info = info + " " + nodeid;

        CorpusNode cnode = null;
        String canonicalPath = null;
        String[] vpaths = null;
        // A failed lookup leaves vpaths null, and the next check treats that as unlinked.
        try {
            cnode = cs.getCorpusNode(nodeid);
            canonicalPath = cnode.getCanonicalVPath();
            vpaths = cnode.getVPaths();
        } catch (UnknownNodeException une) {
        }

        if (vpaths == null || vpaths.length == 0) { // Node is not linked
            if (relevance == 0) {
                logger.info("CS: Not fully accessible node is not linked: " + info);
            }
            if (relevance == 1) {
                logger.info("CS: Normal node is not linked: " + info);
            }

            boolean hasParents = true; // Does it maybe HAVE parents, while it should not?
            try {
                // An unlinked node that still has parents means the link data disagree, so that
                // case is logged as an error.
                String[] parents = cs.getParentNodes(nodeid);
                if (parents == null || parents.length == 0) {
                    hasParents = false;
                }
            } catch (UnknownNodeException une) {
                hasParents = false;
            }
            if (hasParents) {
                logger.error("CS: Node has no canonical path but has parents: " + nodeid);
            }
            return;
        }

        URI uri = null; // Node is linked, so if a URL is known, show that
        try {
            uri = ao.getObjectURI(nodeid); // can fail for some reason or another
        } catch (Exception e) {
            logger.warn("AO: getObjectURI failed for: " + nodeid);
            uri = null;
        }
        // The URI is put in front of the info text, so every later message for this node carries
        // it.
        info = " uri: " + (uri == null ? "NONE" : uri.toString()) + info;

        // Check node type and number of subnodes
        if (node.getNodeType() == 1 ||
                node.getNodeType() == 2 ||
                node.getNodeType() == 128) {

            int leafCount = 0; // Number of subnodes
            try {
                String[] subs = getSubnodes(nodeid);
                if (subs != null) {
                    leafCount = subs.length;
                }
            } catch (Exception e) {
                logger.error("CS: Node getSubnodes error: " + e + " for node: " + info);
            }

            // leafCount stays 0 when the lookup fails or returns null, so those cases are also
            // reported as empty; bad nodes (-1) get no empty message.
            if (leafCount < 1) {
                if (relevance == 0) {
                    logger.info("CS: Not fully accessible " + (node.getNodeType() == 2 ? "CORPUS" : (node.getNodeType() == 1 ? "SESSION" : "CATALOGUE")) + " is empty: " + info);
                }
                if (relevance == 1) {
                    logger.warn("CS: Normal accessible " + (node.getNodeType() == 2 ? "CORPUS" : (node.getNodeType() == 1 ? "SESSION" : "CATALOGUE")) + " is empty: " + info);
                }
            }
        }

        // Has dead link or is a bad node that should not be linked
        if (relevance == 0) {
            logger.warn("CS: Dead link / not fully accessible: " + info);
        }
        if (relevance == -1) {
            logger.error("CS: Bad node, should not be linked: " + info);
        }

        // Check canonical vpath. Its bad (in certain cases) if it is null or empty
        if (!cs.getRootNodeId().equals(nodeid) && (canonicalPath == null || canonicalPath.length() < 1)) {
            logger.error("CS: No or empty canonical vpath for: " + nodeid + " --> " + canonicalPath + info);
        }

        // If dead link or bad node is linked, find out who's the parent
        if (relevance == 0 || relevance == -1) {
            // Only the first parent is reported; with no parents, or a failed lookup, the parent
            // shows as UNKNOWN.
            String pinfo = "";
            try {
                String[] parents = cs.getParentNodes(nodeid);
                if (parents != null && parents.length > 0) {
                    pinfo = parents[0];
                }
            } catch (UnknownNodeException une) {
            }
            if (pinfo.length() > 0) {
                URI puri = null;
                try {
                    puri = ao.getObjectURI(pinfo);
                } catch (Exception e) {
                    logger.debug("AO: Failed to getObjectURI for: " + pinfo);
                    puri = null;
                }
                pinfo = pinfo + " uri: " + (puri == null ? "NONE" : puri.toString());
            } else {
                pinfo = "UNKNOWN";
            }
            logger.info("CS: Parent of previous " + (relevance == 0 ? "Dead link" : "Bad node") + " is: " + pinfo);
        }

        // From here on checking the actual parents of the node
        if (vpaths.length == 1) { // Only one vpath, so only one parent
            return;
        }

        // Parents are fetched again here because the earlier lookup runs only for dead links and
        // bad nodes.
        String[] parents = null;
        try {
            parents = cs.getParentNodes(nodeid);
        } catch (UnknownNodeException une) {
            logger.error("CS: Exception in getParentNodes: " + une + " for node: " + info);
        }
        // A node with several vpaths but no parents is inconsistent, so checking stops for this
        // node.
        if (parents == null || parents.length < 1) {
            logger.error("CS: Node is linked but has no parents?: " + info);
            return;
        }
        if (parents.length > 1) {
            // The text starts with the parent count; parents A and B give "2, A, B".
            StringBuilder parentString = new StringBuilder(""+parents.length);
            for (int i = 0 ; i < parents.length ; i++) {
                parentString.append(", ");
                parentString.append(parents[i]);
            }
            if (relevance == 0) {
                logger.debug("CS: Not fully accessible node has several direct parents: " + info + " P[" + parentString.toString() + "]");
            }
            if (relevance == 1) {
                // For normal nodes, several parents is a warning when the node is on site and only
                // informational otherwise; bad nodes (-1) are not reported here.
                if (ao.isOnSite(nodeid)) {
                    logger.warn("CS: Local node has several direct parents: " + info + " P[" + parentString.toString() + "]");
                } else {
                    logger.info("CS: Remote node has several direct parents: " + info + " P[" + parentString.toString() + "]");
                }
            }
        }

        // Check if it is really a child of the parents
        for (int i = 0; i < parents.length; i++) {
            String[] childrenOfParent = null;
            try {
                childrenOfParent = getSubnodes(parents[i]); // we need a String array of all subnodes
            } catch (UnknownNodeException une) {
                // When the lookup fails, childrenOfParent stays null, so the search below finds
                // nothing and the same parent is also recorded as a bad parent, with this node as
                // a bad child.
                logger.error("CS: Node getSubnodes error: " + une + " for node: " + parents[i] + " which is a parent of: " + nodeid);
                badParentsSN.add(parents[i]);
            }
            boolean found = false;
            // The loop stops at the first match; a null array skips the loop and counts as not
            // found.
            for (int j = 0; childrenOfParent != null && j < childrenOfParent.length && !found; j++) {
                if (nodeid.equals(childrenOfParent[j])) {
                    found = true;
                }
            }
            if (!found) {
                if (uri == null){
                    try {
                        uri = ao.getObjectURI(nodeid);
                    } catch (Exception e){
                        logger.debug("AO: Failed to getObjectURI: " + nodeid);
                        uri = null;
                    }
                }
                logger.error("CS: Node is no child of its parent?: " + nodeid + " parent: " + parents[i] + " node info:" + info);
                badParentsNC.add(parents[i]);
                badChildrenNC.add(nodeid);
            }
        }
    }

    /**
     * List the bad parents that are good children and vice versa.
     */
    private static void listBadOnes() {
        // Each badParentsNC entry goes on exactly one of two lines, depending on whether it is
        // also in badChildrenNC; an empty line logs None. at info level, and a filled one logs at
        // error level.
        StringBuffer onebad = new StringBuffer("CS: Bad parents which are good children:");
        StringBuffer twobad = new StringBuffer("CS: Bad parents which are also bad children:");
        boolean oneused = false;
        boolean twoused = false;
        Iterator iter = badParentsNC.iterator();
        while (iter.hasNext()) {
            String badParent = (String) iter.next();
            if (badChildrenNC.contains(badParent)) {
                twobad.append(" ").append(badParent);
                twoused = true;
            } else {
                onebad.append(" ").append(badParent);
                oneused = true;
            }
        }

        if (oneused) {
            logger.error(onebad.append(" .").toString());
        } else {
            logger.info(onebad.append(" None.").toString());
        }
        if (twoused) {
            logger.error(twobad.append(" .").toString());
        } else {
            logger.info(twobad.append(" None.").toString());
        }

        // Both buffers and flags are reset so the next report starts empty.
        onebad.setLength(0);
        oneused = false;
        twobad.setLength(0);
        twoused = false;

        onebad.append("CS: Bad children which are good parents:");
        Iterator iter1 = badChildrenNC.iterator();
        while (iter1.hasNext()) {
            String badChild = (String) iter1.next();
            // Nodes that are both bad children and bad parents were listed above, so only bad
            // children that are not bad parents are added here.
            if (badParentsNC.contains(badChild)) {
                continue;
            }
            onebad.append(" ").append(badChild);
            oneused = true;
        }

        if (oneused) {
            logger.error(onebad.append(" .").toString());
        } else {
            logger.info(onebad.append(" None.").toString());
        }

        onebad.setLength(0);
        oneused = false;
        twobad.setLength(0);
        twoused = false;

        // This report appears only if some parent lookup failed. Because a failed lookup also puts
        // that parent in badParentsNC, such parents land on the also-bad-parents line.
        if (!badParentsSN.isEmpty()) {
            onebad.append("CS: Parents with getSubnodes problems which are NOT bad parents:");
            twobad.append("CS: Parents with getSubnodes problems which are also bad parents:");
            Iterator iter2 = badParentsSN.iterator();
            while (iter2.hasNext()) {
                String badParent = (String) iter2.next();
                if (badParentsNC.contains(badParent)) {
                    twobad.append(" ").append(badParent);
                    twoused = true;
                } else {
                    onebad.append(" ").append(badParent);
                    oneused = true;
                }
            }

            if (oneused) {
                logger.error(onebad.append(" .").toString());
            } else {
                logger.info(onebad.append(" None.").toString());
            }
            if (twoused) {
                logger.error(twobad.append(" .").toString());
            } else {
                logger.info(twobad.append(" None.").toString());
            }
        }
    }

    /**
     * Main method. Run without arguments for help.
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The database name is the only required argument; without it the usage text is printed
        // and the process exits with status 1.
        if (args.length < 1) {
            System.out.println("ConsistencyCheck must have at least a dbname as argument");
            System.out.println("Optional parameters: -user NAME -passwd PASS -limit NUMBER");
            System.out.println("Use option -node NODEID to check only one node.");
            System.exit(1);
        }
        String user = null;
        String passwd = null;
        String node = null;
        String dbname = args[0];
        // The default cap is 2^30, so only a longer list is cut short.
        int limit = 1073741824;

        // Options come as name/value pairs after the database name; an unknown token is reported
        // and skipped one position at a time.
        for (int ai = 1; ai < args.length; ) {
            if (args[ai].equals("-limit")) {
                limit = Integer.parseInt(args[ai + 1]);
                ai += 2;
            } else if (args[ai].equals("-user")) {
                user = args[ai + 1];
                ai += 2;
            } else if (args[ai].equals("-passwd")) {
                passwd = args[ai + 1];
                ai += 2;
            } else if (args[ai].equals("-node")) {
                node = args[ai + 1];
                ai += 2;
            } else {
                System.out.println("Option ignored: " + args[ai]);
                ai++;
            }
        }

        CorpusStructureDBImpl db = null;
        try {
            db = new CorpusStructureDBImpl(dbname, false, user, passwd);
        } catch (RuntimeException re) {
            System.out.println("Cannot connect to CS DB. Give no options to get a help message. Exception: " + re);
            System.exit(1);
        }
        // The one connection serves both roles, so ao and cs share it.
        ao = db;
        cs = db;
        db = null;

        try {
            // With -node the list holds just that id; otherwise the AO side is asked for the
            // objects new since a fixed early timestamp.
            String[] archiveobjs = new String[1];
            archiveobjs[0] = node;
            if (node == null) {
                archiveobjs = ao.getNewArchiveObjectsSince(Timestamp.valueOf("1970-01-01 00:00:00"), false, false, false);
            }
            if (archiveobjs.length > 1) {
                logger.info("Checking " + archiveobjs.length + " nodes");
            }
            if (node != null) {
                logger.info("Checking node " + node);
            }
            // An exception in one node's checks is logged with its stack trace, and the loop goes
            // on to the next node.
            for (int i = 0; i < archiveobjs.length && i < limit; i++) {
                try {
                    int relevance = checkNodeAO(archiveobjs[i]);
                    checkNodeCS(archiveobjs[i], relevance);
                } catch (Exception e) {
                    logger.error("XX: Exception: " + e + " while checking node: " + archiveobjs[i]);
                    e.printStackTrace();
                }

                // Progress is reported after every 1000th node, to both the log and stderr; with a
                // limit of 5000 and 20000 objects, the text reads "first 5000 of all 20000 nodes".
                if ((i + 1) % 1000 == 0) {
                    String max = null;
                    if (limit < archiveobjs.length) {
                        max = "first " + limit + " of all " + archiveobjs.length + " nodes";
                    } else {
                        max = "all " + archiveobjs.length + " nodes";
                    }
                    logger.info("XX: Done with " + (i + 1) + " nodes out of " + max);
                    System.err.println("Done with " + (i + 1) + " nodes out of " + max);
                }
            }
        } finally {
            // The database is closed before the report; listBadOnes reads only the in-memory sets,
            // so that order works, and the report is still produced if the loop throws.
            ao.close();
            cs.close();
            listBadOnes();
        }

        System.exit(0);
    }
}
