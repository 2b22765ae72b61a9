package nl.zendatix.corpusstructure.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ProgressMonitor;

import nl.zendatix.archiving.corpusstructure.adapter.utils.FilePathTranslatorAdapter;
import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBWrite;
import nl.zendatix.corpusstructure.CorpusNode;
import nl.zendatix.corpusstructure.FileInfo;
import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.corpusstructure.tools.hdl.HandleResolver;
import nl.zendatix.handle.util.implementation.HandleParserImpl;
import nl.zendatix.imdidb.IMDIDB;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The handlers used while crawling: walks the IMDI tree below the top file, gives every
 * linked file a node id (the known one of its URL, the one our handle names, else a new
 * one), writes its archive object and node data and collects the links, the session files
 * and the IMDI files with duplicate links. In bootstrap mode the crawler stores the
 * collected links, in update mode they are written here.
 */
class FileHandlers implements Dispatchable {

    private static Logger logger = LoggerFactory.getLogger(FileHandlers.class.getName());

    /** the kind of a link to an IMDI file whose type is only known after parsing */
    private static final int IMDI = 0;
    private static final String IMDI_FORMAT = "text/x-imdi+xml";

    private String ourHost;
    private String ourDomain;
    private ProgressMonitor progressMonitor;
    private boolean followHTTP = false;
    private boolean checkHTTP = false;
    private boolean bootstrap = false;
    private boolean createFromScratch = false;
    private boolean alwaysUpdateImdi = false;

    private CorpusStructureDB cs;
    private ArchiveObjectsDB ao;
    private CorpusStructureDBWrite cswr;
    private ArchiveObjectsDBWrite aowr;
    private ArchiveObjectsDBWrite aowr2;
    private ArchiveAccessContext aac;
    private HandleResolver hdlResolver;
    private FilePathTranslatorAdapter translator;
    private HandleParserImpl handleParser;

    private IMDIContentHandler imdiCH = new IMDIContentHandler();
    private Hashtable<String, HashSet<String>> childLinkHash = new Hashtable<String, HashSet<String>>();
    private Hashtable<String, HashSet<String>> badIMDIHash = new Hashtable<String, HashSet<String>>();
    private Hashtable<String, OurURL> sessionsHash = new Hashtable<String, OurURL>();
    /** node ids of the URLs handled in this crawl */
    private Hashtable<String, String> urlIds = new Hashtable<String, String>();
    /** node ids on the path from the top to the current file */
    private HashSet<String> ancestors = new HashSet<String>();
    private Timestamp crawlTime;
    /** false if the last stored object was known with the same file time */
    private boolean lastStoreChanged = true;
    private String lastErrorMessage = null;
    private int count = 0;

    FileHandlers(String ourHost, String ourDomain, int accessContext, boolean allowAbsoluteFileURLs, ProgressMonitor progressMonitor) {
        this.ourHost = ourHost;
        this.ourDomain = ourDomain;
        this.progressMonitor = progressMonitor;
        imdiCH.setBlockAbsolute(!allowAbsoluteFileURLs);
    }

    void setHttpMode(boolean followHTTP, boolean checkHTTP) {
        this.followHTTP = followHTTP;
        this.checkHTTP = checkHTTP;
    }

    void setBootstrapMode(boolean bootstrap, boolean createFromScratch) {
        this.bootstrap = bootstrap;
        this.createFromScratch = createFromScratch;
    }

    void setDatabases(CorpusStructureDB cs, ArchiveObjectsDB ao, CorpusStructureDBWrite cswr, ArchiveObjectsDBWrite aowr, ArchiveObjectsDBWrite aowr2, IMDIDB imdidb) {
        this.cs = cs;
        this.ao = ao;
        this.cswr = cswr;
        this.aowr = aowr;
        this.aowr2 = aowr2;
        this.aac = ao.getArchiveRoots();
    }

    void setHdlResolver(HandleResolver resolver) {
        this.hdlResolver = resolver;
    }

    void setFilePathTranslator(FilePathTranslatorAdapter translator) {
        this.translator = translator;
    }

    void setHandleParser(HandleParserImpl parser) {
        this.handleParser = parser;
    }

    /**
     * Handles the top IMDI file and the whole tree below it.
     *
     * @param node             the top file
     * @param parent           null for the top file
     * @param linkExists       true if the link to the top file is already stored (update mode)
     * @param alwaysUpdateImdi true re-reads the metadata of unchanged session files
     */
    void handleIMDIFile(IMDINode node, IMDINode parent, boolean linkExists, boolean alwaysUpdateImdi) {
        this.alwaysUpdateImdi = alwaysUpdateImdi;
        crawlTime = new Timestamp(System.currentTimeMillis());
        String topId = (bootstrap && createFromScratch) ? cs.getRootNodeId() : null;
        topId = crawl(node, IMDI, topId);
        if (topId == null) {
            error("Cannot handle top IMDI file: " + node.getURL());
            return;
        }
        if (linkExists) {
            storeLinks(topId);
        }
    }

    /**
     * Update mode: replaces the stored links below the top node by the crawled ones.
     */
    private void storeLinks(String topId) {
        try {
            CorpusNode top = cs.getCorpusNode(topId);
            String[] old = cs.getSubnodes(topId);
            if (old != null) {
                for (String child : old) {
                    cswr.removeLink(topId, child);
                }
            }
            for (String vpath : top.getVPaths()) {
                putChildren(topId, vpath + "/" + topId, vpath.equals(top.getCanonicalVPath()));
            }
        } catch (UnknownNodeException une) {
            error("Cannot store links below: " + topId + ": " + une);
        }
    }

    private void putChildren(String nodeId, String vpath, boolean canonical) {
        HashSet<String> children = childLinkHash.get(nodeId);
        if (children == null) {
            return;
        }
        for (String cid : children) {
            boolean c = canonical && !cid.startsWith("!");
            if (cid.startsWith("!")) {
                cid = cid.substring(1);
            }
            cswr.addCorpusStructureEntry(cid, vpath, c);
            putChildren(cid, vpath + "/" + cid, c);
        }
    }

    /**
     * Handles one linked file: stores its archive object and node data and, for an IMDI
     * file, everything it links to.
     *
     * @param link   the link
     * @param kind   IMDI or the node type of a resource
     * @param nodeId the node id to use, null to find one
     * @return the node id, null if the file was skipped
     */
    private String crawl(IMDINode link, int kind, String nodeId) {
        if (progressMonitor != null && progressMonitor.isCanceled()) {
            return null;
        }
        OurURL url = link.getURL();
        if ("hdl".equals(url.getProtocol())) {
            url = resolveHandle(url);
            if (url == null) {
                return null;
            }
        }
        OurURL readURL = (translator != null) ? translator.toLocalURL(url) : url;
        boolean remote = !"file".equals(readURL.getProtocol());
        boolean onsite = isOnSite(url);
        FileInfo fi = new FileInfo(readURL);
        if (fi.getSize() <= 0) {
            error("Not accessible or empty: " + url);
            return null;
        }
        if (remote && checkHTTP && !isHttpReachable(readURL)) {
            error("HTTP check failed: " + url);
            return null;
        }
        String urid = link.getURID();
        int nodeType = kind;
        String name = link.getName();
        String title = null;
        String format = link.getFormat();
        List<IMDINode> corpusLinks = new ArrayList<IMDINode>();
        List<IMDINode> resources = new ArrayList<IMDINode>();
        List<Integer> resourceTypes = new ArrayList<Integer>();
        if (kind == IMDI) {
            if (remote && !onsite && !followHTTP) {
                nodeType = Node.NO_NODE_INFO;
                format = IMDI_FORMAT;
            } else {
                try {
                    imdiCH.clearLists();
                    imdiCH.parse(readURL);
                } catch (SAXException saxe) {
                    error("Cannot parse IMDI file: " + url + ": " + saxe);
                    return null;
                } catch (IOException ioe) {
                    error("Cannot read IMDI file: " + url + ": " + ioe);
                    return null;
                }
                String type = imdiCH.getImdiType();
                nodeType = "Corpus".equals(type) ? Node.CORPUS : "Session".equals(type) ? Node.SESSION
                        : "Catalogue".equals(type) ? Node.CATALOGUE : Node.NO_NODE_INFO;
                if (urid == null) {
                    urid = imdiCH.getURID();
                }
                name = imdiCH.getName();
                title = imdiCH.getTitle();
                format = IMDI_FORMAT;
                corpusLinks.addAll(imdiCH.getCorpusLinks());
                if (imdiCH.getCatalogueLink() != null) {
                    corpusLinks.add(imdiCH.getCatalogueLink());
                }
                addResources(resources, resourceTypes, imdiCH.getMediaNodes(), Node.MEDIA);
                addResources(resources, resourceTypes, imdiCH.getWrittenNodes(), Node.WRITTEN);
                addResources(resources, resourceTypes, imdiCH.getLexiconNodes(), Node.LEXICON);
                addResources(resources, resourceTypes, imdiCH.getInfoNodes(), Node.INFO);
            }
        }
        if (name == null) {
            String path = url.getFile();
            name = path.substring(path.lastIndexOf('/') + 1);
        }

        if (nodeId == null) {
            nodeId = ao.getObjectId(url);
        }
        if (nodeId == null && handleParser != null) {
            nodeId = handleParser.toNodeId(urid);
        }
        nodeId = storeObject(nodeId, url, urid, onsite, fi);
        if (nodeId == null) {
            return null;
        }
        boolean changed = lastStoreChanged;
        urlIds.put(url.toString(), nodeId);
        urlIds.put(link.getURL().toString(), nodeId);
        cswr.setNodeData(nodeId, nodeType, name, title, format);
        if (progressMonitor != null) {
            progressMonitor.setNote("Crawled " + (++count) + " files");
        }
        if (nodeType == Node.SESSION && (bootstrap || alwaysUpdateImdi || changed)) {
            sessionsHash.put(nodeId, readURL);
        }

        ancestors.add(nodeId);
        HashSet<String> linked = new HashSet<String>();
        for (IMDINode child : corpusLinks) {
            addChild(nodeId, child, IMDI, linked);
        }
        for (int i = 0; i < resources.size(); i++) {
            addChild(nodeId, resources.get(i), resourceTypes.get(i), linked);
        }
        ancestors.remove(nodeId);
        return nodeId;
    }

    private void addResources(List<IMDINode> resources, List<Integer> types, List<IMDINode> nodes, int type) {
        for (IMDINode node : nodes) {
            resources.add(node);
            types.add(type);
        }
    }

    /**
     * Handles a link of an IMDI file and records it in the link table.
     */
    private void addChild(String parentId, IMDINode link, int kind, HashSet<String> linked) {
        if (link.getURL().toString().startsWith("notyet")) {
            logger.debug("Notyet-URL skipped: " + link.getURL());
            return;
        }
        String childId = urlIds.get(link.getURL().toString());
        boolean known = childId != null;
        if (!known) {
            childId = crawl(link, kind, null);
            if (childId == null) {
                return;
            }
        }
        if (!linked.add(childId)) {
            HashSet<String> bad = badIMDIHash.get(parentId);
            if (bad == null) {
                bad = new HashSet<String>();
                badIMDIHash.put(parentId, bad);
            }
            bad.add(childId);
            return;
        }
        if (ancestors.contains(childId)) {
            error("Link to an ancestor skipped: " + parentId + " links to " + childId);
            return;
        }
        HashSet<String> children = childLinkHash.get(parentId);
        if (children == null) {
            children = new HashSet<String>();
            childLinkHash.put(parentId, children);
        }
        children.add(known ? "!" + childId : childId);
    }

    /**
     * Writes (or updates) the archive object of a file.
     *
     * @return the node id actually used, null on failure
     */
    private String storeObject(String nodeId, OurURL url, String urid, boolean onsite, FileInfo fi) {
        URI uri;
        try {
            uri = aac.inTableContext(aac.stringToURI(url.toString()));
        } catch (URISyntaxException use) {
            error("Invalid URI: " + url + ": " + use);
            return null;
        }
        String checksum = fi.getChecksum();
        URI oldURI = null;
        if (nodeId != null) {
            try {
                oldURI = ao.getObjectURI(nodeId);
            } catch (UnknownNodeException une) {
                oldURI = null;
            }
        }
        if (oldURI == null) {
            lastStoreChanged = true;
            String pid = urid;
            if (pid == null && handleParser != null && nodeId != null) {
                pid = handleParser.toPID(nodeId);
            }
            AccessInfo ai = AccessInfo.create("everybody", "nobody");
            String realId = aowr.newArchiveObject(nodeId, uri, pid, crawlTime, onsite, fi.getSize(), fi.getFileTime(), ai, checksum);
            if (realId != null && pid == null && handleParser != null && handleParser.toPID(realId) != null) {
                // a new id was allocated: the stored URL gets our handle for it
                pid = handleParser.toPID(realId);
                aowr.newArchiveObject(realId, uri, pid, crawlTime, onsite, fi.getSize(), fi.getFileTime(), ai, checksum);
            }
            if (realId == null) {
                error("Cannot store archive object for: " + url);
            } else if (aowr2 != null) {
                aowr2.newArchiveObject(realId, uri, pid, crawlTime, onsite, fi.getSize(), fi.getFileTime(), ai, checksum);
            }
            return realId;
        }
        try {
            Timestamp oldTime = ao.getObjectFileTime(nodeId);
            lastStoreChanged = oldTime == null || fi.getFileTime() == null || !oldTime.equals(fi.getFileTime());
        } catch (UnknownNodeException une) {
            lastStoreChanged = true;
        }
        if (!oldURI.equals(uri) && !aowr.moveArchiveObject(nodeId, uri)) {
            error("Cannot move archive object: " + nodeId + " to: " + uri);
        }
        aowr.setArchiveObjectFileInfo(nodeId, fi.getSize(), fi.getFileTime());
        aowr.setObjectChecksum(nodeId, checksum);
        return nodeId;
    }

    /**
     * An hdl: link as the URL its handle resolves to, null if it does not resolve.
     */
    private OurURL resolveHandle(OurURL url) {
        try {
            URL target = hdlResolver.resolve(NodeIdUtils.standardizePID(url.toString()));
            if (target == null) {
                error("Handle not found: " + url);
                return null;
            }
            return new OurURL(target);
        } catch (RuntimeException re) {
            error("Cannot resolve handle: " + url + ": " + re.getMessage());
            return null;
        }
    }

    /**
     * Checks the HTTP headers of a remote file: true if it answers without an error status.
     */
    private boolean isHttpReachable(OurURL url) {
        try {
            URLConnection con = url.openConnection();
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).setRequestMethod("HEAD");
                return ((HttpURLConnection) con).getResponseCode() < 400;
            }
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * True for files in one of our access contexts and for documents on our host or domain.
     */
    private boolean isOnSite(OurURL url) {
        if (aac.getAccessContextFromURI(url.toString()) != 0) {
            return true;
        }
        String protocol = url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            return false;
        }
        String host = url.getHost();
        return host.equalsIgnoreCase(ourHost) || host.toLowerCase().endsWith("." + ourDomain.toLowerCase());
    }

    private void error(String msg) {
        lastErrorMessage = msg;
        CorpusstructureEventDispatcher.getInstance().warn(this, "FileHandlers: " + msg);
    }

    Hashtable<String, HashSet<String>> getChildLinkHash() {
        return childLinkHash;
    }

    Hashtable<String, HashSet<String>> getBadIMDIHash() {
        return badIMDIHash;
    }

    Hashtable<String, OurURL> getSessionsHash() {
        return sessionsHash;
    }

    String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
