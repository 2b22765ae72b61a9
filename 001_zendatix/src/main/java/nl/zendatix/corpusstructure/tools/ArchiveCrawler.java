/*
 * Crawls a tree of IMDI metadata files from a top node URL and records the links between them,
 * their access rights and session metadata in relational databases. main parses command-line
 * options into an ArchiveCrawlerProperties object. runCrawler then checks the top node against the
 * existing corpus structure, opens the databases and hands them to a FileHandlers instance that
 * processes the tree. Afterwards it stores bootstrap links, imports session metadata, builds
 * indexes, and optionally calls an AMS service and a search-index servlet. Database handles live
 * in instance fields shared by the helper methods. verifyTopNode must run before the handlers are
 * configured because it sets the createFromScratch and daanHack flags that later steps read.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.sql.DataSource;
import javax.swing.ProgressMonitor;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import nl.zendatix.archiving.corpusstructure.adapter.utils.FilePathTranslatorAdapter;
import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.CorpusStructureDBWrite;
import nl.zendatix.corpusstructure.CorpusStructureDBWriteImpl;
import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.corpusstructure.tools.hdl.HttpProxyResolver;
import nl.zendatix.handle.util.implementation.HandleParserImpl;
import nl.zendatix.imdidb.IMDIDB;
import nl.zendatix.imdidb.IMDIDBImpl;
import nl.zendatix.util.OurURL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Does a recursive descent into an IMDI corpus tree and adds all encountered
 * files to the CorpusStructure database.
 * The crawler
 * <ul>
 * <li>can create a new tree from scratch (bootstrapping, which needs to find a corpus node as the
 * main entry point),</li>
 * <li>or can update an existing one (read IMDI files and update existing CorpusStructure entries to suit).</li>
 * </ul>
 * The crawler consists of essentially two parts:
 * <ul>
 * <li>recurse down the IMDI tree</li>
 * <li>process IMDI session files to extract metadata</li>
 * </ul>
 * The goal of the crawler is to traverse the IMDI file space and store the
 * links between the files in an SQL database so that these links can be accessed and traversed.
 */
public class ArchiveCrawler implements Dispatchable {

    /**
     * The logger.
     */
    private static Logger logger = LoggerFactory.getLogger(ArchiveCrawler.class.getName());
    /**
     * When this class indicates that it's been called from main() it'll really
     * shut down all database connections at the end and on shutdown.
     */
    private static boolean calledFromMain = false;
    /**
     * Our HTTP host name
     */
    private String ourhost = null;
    /**
     * Our HTTP domain
     */
    private String ourdomain = null;
    /**
     * Our corpusstructure db
     */
    private CorpusStructureDB cs = null;
    /**
     * Our write-only corpusstructure db
     */
    private CorpusStructureDBWrite cswr = null;
    /**
     * Our archive objects db
     */
    private ArchiveObjectsDB ao = null;
    /**
     * Our write-only archive objects db
     */
    private ArchiveObjectsDBWrite aowr = null;
    /**
     * Our write-only archive objects db, 2nd instance, ignore errors
     */
    private ArchiveObjectsDBWrite aowr2 = null;
    /**
     * True if the top node does not exist (yet) and can be created
     * (bootstrapping).
     */
    private boolean createFromScratch = false;
    /**
     * (Prevent destruction of non-PostgreSQL based DBs)
     */
    private boolean daanHack = false;
    /**
     * the handlers used while crawling
     */
    private FileHandlers handler = null;
    /**
     * Statistics of the number of rows in the CorpusStructure table
     */
    int linkRows = 0;

    /**
     * Holds every setting used by a crawl; it is given once through the constructor and read only
     * at the start of runCrawler, so later changes to it do not affect a crawl already running.
     */
    private ArchiveCrawlerProperties crawlerProperties;

    /**
     * Only stores the settings; no database is opened and nothing is checked until runCrawler is
     * called.
     */
    public ArchiveCrawler(ArchiveCrawlerProperties crawlerProperties) {
        this.crawlerProperties = crawlerProperties;
    }

    /**
     * Set the w.w.w. host name and recursively parses the archive tree.
     */
    public void runCrawler() throws IllegalStateException {
        // All settings are copied into locals here and later steps use these locals, so the
        // properties object is consulted once per run.
        String dbname = crawlerProperties.getDbname();
        boolean simpleSearchIndex = crawlerProperties.isSimpleSearchIndex();
        String user = crawlerProperties.getUser();
        String passwd = crawlerProperties.getPasswd();
        OurURL topNodeURL = crawlerProperties.getTopNodeURL();
        boolean bootstrap = crawlerProperties.isBootstrap();
        boolean followHTTP = crawlerProperties.isFollowHTTP();
        ProgressMonitor progressMonitor = crawlerProperties.getProgressMonitor();
        String mdSearchServletURL = crawlerProperties.getMdSearchServletURL();
        boolean checkHTTP = crawlerProperties.isCheckHTTP();
        boolean alwaysUpdateImdi = crawlerProperties.isAlwaysUpdateImdi();
        boolean verifyCertificate = crawlerProperties.isVerifyCertificate();
        String amsURL = crawlerProperties.getAmsURL();

        // Sets up the event dispatcher with this crawler before any message is logged through
        // getInstance() below.
        CorpusstructureEventDispatcher.create(this);

        ArchiveAccessContext aac = null;
        String topNodeId = null;
        String realDBName = null;
        IMDIDB imdidb = null;     // Our IMDI database
        // The password itself is never logged: a null or empty one shows as (none), any other as
        // (hidden).
        CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler: Starting: DB name=" + dbname
                + ", simple search index=" + simpleSearchIndex
                + ", DB user=" + user
                + ", DB pass=" + ((passwd == null || passwd.length() == 0) ? "(none)" : "(hidden)")
                + ", top node URL=" + topNodeURL + ", bootstrap mode=" + bootstrap + ", follow HTTP links=" + followHTTP + ", check HTTP headers=" + checkHTTP + ", re-read unchanged files=" + alwaysUpdateImdi + ", verify ssl certificates=" + verifyCertificate + ", AMS URL=" + amsURL);

        // interface LT
        if (progressMonitor != null) {
            // Progress in this method moves in small fixed steps (1 when connecting, 2 when
            // connected); processMetadata later reports from 50 upward.
            progressMonitor.setProgress(1);
            progressMonitor.setNote("Connecting ...");
        }

        // Must happen before any HTTPS access, including the top node check and the crawl, because
        // it replaces the default socket factory used by HTTPS URL connections opened afterwards.
        if (!verifyCertificate) {
            disableCertificateVerification();
        }

        // Besides returning the node ID, verifyTopNode may set createFromScratch (bootstrap with
        // no root URL yet) and daanHack (bootstrap where the read-only database could not be
        // read). Both flags are read further down, so this call has to come first. A null result
        // stops the run before any database is opened for writing.
        topNodeId = verifyTopNode(topNodeURL, dbname, bootstrap);
        if (topNodeId == null) {
            CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: You cannot start at: " + topNodeURL);
            throw new IllegalStateException("ArchiveCrawler: top node check failed (can be related to database connection troubles)");
        }

        // Declared outside the try so the inner finally can call finishUpdate on it; the local is
        // set to null once that is done.
        CorpusStructureDBWriteImpl csdbimplac = null; // we need this for shutdown
        try {
// open IMDI database     
            try {
                // Any failure opening the metadata database is rethrown as IllegalStateException;
                // the outer finally still runs, with imdidb still null.
                imdidb = new IMDIDBImpl(dbname, bootstrap, user, passwd);
            } catch (Exception e) {
                throw new IllegalStateException("ArchiveCrawler: cannot open IMDIDB: " + e);
            }

            // One write-capable object serves as corpus structure reader and writer and as archive
            // objects reader and writer; the assignments below give it those four roles.
            csdbimplac = new CorpusStructureDBWriteImpl(dbname, bootstrap, user, passwd);
            // add a shutdown hook to close the database, which is needed for hsqldb

            if (calledFromMain) {
                // The hook is registered only when calledFromMain is set; on JVM shutdown, for
                // example after Ctrl-C, it frees the update lock and closes both databases.
                ShutdownThread sth = new ShutdownThread(csdbimplac, imdidb, logger, calledFromMain);
                Runtime.getRuntime().addShutdownHook(sth);
            }

            // ao is needed at once for the Handle prefix checks below, before cs and cswr receive
            // the same object.
            ao = csdbimplac;
            aowr = csdbimplac;
            realDBName = dbname;
            // resolve db name
            if (dbname.startsWith("java:comp/env")) {
                // A JNDI name such as java:comp/env/... is resolved to the JDBC URL of the data
                // source, so the PostgreSQL and HSQLDB checks below see the real URL. A connection
                // is borrowed only to read its metadata and is closed right away.
                try {
                    Context ctx = new InitialContext();
                    DataSource ds = (DataSource) ctx.lookup(dbname);
                    if (ds != null) {
                        Connection conn = ds.getConnection();
                        realDBName = conn.getMetaData().getURL();
                        conn.close();
                        CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Resolved: " + dbname + " to: " + realDBName);
                    } else {
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Cannot resolve: " + dbname);
                        // When the name cannot be resolved and verifyTopNode has set daanHack, the
                        // run stops here; the outer finally still closes the handles assigned
                        // above.
                        if (daanHack) {
                            CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Too dangerous to continue!");
                            return;
                        }
                    }
                } catch (NamingException ne) {
                    // Naming and SQL failures only log a warning. realDBName then stays equal to
                    // the JNDI name, so the PostgreSQL test below takes the non-PostgreSQL branch.
                    CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Cannot resolve: " + dbname + " naming exception: " + ne);
                } catch (SQLException sqle) {
                    CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Cannot resolve: " + dbname + " SQL exception: " + sqle);
                }
            }

            // On PostgreSQL a set daanHack also stops the run before anything is written.
            if (realDBName.startsWith("jdbc:postgresql")) {
                if (daanHack) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Too dangerous to continue!");
                    return;
                }
                // open additional copy with write-through to Handle System, if allowed
                // (Handle System write-through is disabled)

                if (bootstrap || ao.getArchiveRoots().getHandlePrefix() == null) {
                    // In bootstrap mode or without a configured Handle prefix, no second archive
                    // objects writer is used; each condition logs its own warning, and both can
                    // log in one run.
                    if (bootstrap) {
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Bootstrap mode: Copy data to Handle System manually after crawling.");
                    }
                    if (ao.getArchiveRoots().getHandlePrefix() == null) {
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: No Handle System prefix configured, will not use URIDs");
                    }
                    aowr2 = null;
                } else {
                    // HandleSystemConfig is looked up among the JVM system properties, which back
                    // this Properties object as defaults; when it is set, only a warning is
                    // logged.
                    Properties myProps = new Properties(System.getProperties());
                    String configFileName = myProps.getProperty("HandleSystemConfig");
                    aowr2 = null;
                    if (configFileName != null) {
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Will not write through to Handle System, feature disabled");
                    }
                    if (aowr2 != null && aowr2.getStatus()) {
                        aowr2.setArchiveRoots(ao.getArchiveRoots()); // copy archive access contexts
                    }
                }
            } else {
                // Databases other than PostgreSQL never get the second writer; with daanHack set
                // the crawl goes on and only logs an error.
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Non-PostgreSQL database: Data will not be copied to Handle System.");
                aowr2 = null;
                if (daanHack) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: We TRY to continue here, possibly HSQLDB bootstrapping, but this COULD delete all your data.");
                }
            }

            // crosslink variables (for later use)
            cs = csdbimplac;
            // cs and cswr are set only now, so the early returns above leave them null and the
            // outer finally skips them, while ao and aowr, set earlier, are still closed there.
            cswr = csdbimplac;


            // The access contexts of the archive roots are read once and reused for the HTTP host,
            // the top node's context and the Handle prefix.
            aac = csdbimplac.getArchiveRoots();

            // All four roles of the connection, plus canWrite, must report success before anything
            // is written.
            if (!cs.getStatus() || !ao.getStatus() || !cswr.getStatus() || !aowr.getStatus() || !aowr.canWrite()) {
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: could not open corpusstructure / archiveobjects database");
                throw new IllegalStateException("ArchiveCrawler: could not initialize CS / AO database connections");
            }

            if (!imdidb.getStatus()) {
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: could not open IMDI database");
                throw new IllegalStateException("ArchiveCrawler: could not initialize IMDI database connections");
            }

            // Host and domain are derived only when still unset, so a second run on the same
            // instance keeps the values from the first run.
            if (ourhost == null || ourdomain == null) {
                // Access context 3 is the archive's HTTP root, as the error message below says;
                // its host decides which documents count as on site.
                String httpRoot = aac.getRoot(3);
                try {
                    if (httpRoot == null) {
                        throw new MalformedURLException("HTTP root not configured");
                    }
                    ourhost = (new OurURL(httpRoot)).getHost();
                } catch (MalformedURLException mue) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Invalid archive access HTTP root: " + httpRoot);
                    // If the HTTP root is missing or malformed, a placeholder host is used,
                    // replaced by the top node's own host unless the top node is a file: URL.
                    ourhost = "www.false.bad";
                    if (!topNodeURL.getProtocol().equals("file")) {
                        ourhost = topNodeURL.getHost();
                        CorpusstructureEventDispatcher.getInstance().info(this, "Fallback for onsite-test: Using top node host: " + ourhost);
                    }
                }
                // The domain is everything after the first dot, e.g. host archive.example.org
                // gives domain example.org; a host with no dot gives indexOf -1, so the domain is
                // the whole host.
                ourdomain = ourhost.substring(ourhost.indexOf(".") + 1);
            }
            CorpusstructureEventDispatcher.getInstance().info(this, "Documents on " + ourhost + " or " + ourdomain + " are assumed to be on site");

            // The context number decides how the top node is treated: 1 and 2 are file contexts, 3
            // is the archive's own HTTP space, 0 means the URL lies in no configured root, and any
            // other value is rejected.
            int accessContext = aac.getAccessContextFromURI(topNodeURL.toString());
            if (accessContext == 3) {
                CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Top node URL is in local HTTP space - better crawl in local file space");
            } else if (accessContext == 1) {
                CorpusstructureEventDispatcher.getInstance().info(this, "Top node URL is in local/Unix filesystem context");
            } else if (accessContext == 2) {
                CorpusstructureEventDispatcher.getInstance().info(this, "Top node URL is in Windows/Samba filesystem context");
            } else if (accessContext != 0) {
                throw new IllegalStateException("ArchiveCrawler: Top node URL context unsupported: " + accessContext);
            } else if ("http".equals(topNodeURL.getProtocol()) || "https".equals(topNodeURL.getProtocol())) {
                CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Top node URL is HTTP but not on our server - crawling external (sub)corpus?");
                // An HTTP top node outside the archive is handled as if it were in the archive's
                // HTTP context, so the file handlers treat it as local.
                accessContext = 3; // fake it as 'ours'
            } else if (realDBName.startsWith("jdbc:hsqldb") && "file".equals(topNodeURL.getProtocol())) {
                CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Top node URL is file but not in our root - crawling local (sub)corpus from browser?");
            } else {
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Top node URL is neither HTTP nor in a known access context, rejected");
                throw new IllegalStateException("ArchiveCrawler: Top node URL context must be HTTP or (better) one of your file contexts");
            }

            // interface LT
            if (progressMonitor != null) {
                // Cancelling from the GUI here returns before any write; the outer finally still
                // closes the handles opened so far.
                if (progressMonitor.isCanceled()) {
                    return; // caller has requested the withdrawal
                }
                progressMonitor.setProgress(2);
                progressMonitor.setNote("Connected");
            }
            // set up the file handlers used while crawling

            Properties myProps = new Properties(System.getProperties());
            // The system property AllowAbsoluteFileURLs, compared ignoring case, switches absolute
            // file: links on; it is read again for the IMDI parser below so both agree.
            if ("true".equalsIgnoreCase(myProps.getProperty("AllowAbsoluteFileURLs"))) {
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Absolute file:-URLs enabled (not recommended)");
                handler = new FileHandlers(ourhost, ourdomain, accessContext, true, progressMonitor);
            } else {
                handler = new FileHandlers(ourhost, ourdomain, accessContext, false, progressMonitor);
            }
            // HTTP, bootstrap and database settings must all be given before handleIMDIFile runs;
            // createFromScratch here is the value verifyTopNode left behind.
            handler.setHttpMode(followHTTP, checkHTTP);
            handler.setBootstrapMode(bootstrap, createFromScratch);
            // manually wire up our database connections
            handler.setDatabases(cs, ao, cswr, aowr, aowr2, imdidb);

            // Handle resolution, path translation and handle parsing are plugged in from outside;
            // the parser is bound to the archive's Handle prefix, which can be null when none is
            // configured.
            handler.setHdlResolver(new HttpProxyResolver());

            handler.setFilePathTranslator(new FilePathTranslatorAdapter(ao));

            HandleParserImpl hp = new HandleParserImpl(aac.getHandlePrefix());
            handler.setHandleParser(hp);

            // Stays null unless handleIMDIFile returns; it is read after this try, which is only
            // reached when no exception left the try.
            Hashtable<String, HashSet<String>> badIMDIHash = null;
            try {
                // step 1: Prepare for update of access rights mode

                if (bootstrap) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 1 skipped in bootstrap mode, no need to clear access rights");
                } else {
                    // In update mode the rights of every descendant below the top node are first
                    // replaced by nobody; STEP 4 later replaces the rights below the top node
                    // again, with cleared.
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 1 " + new Date() + " Blocking all access rights below " + topNodeId);
                    try {
                        cswr.replaceDescendantAccessRights(topNodeId, null, "nobody", 4);
                    } catch (UnknownNodeException une) {
                        // A failure here only logs a warning and the crawl continues.
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: could not reset access rights below node: " + topNodeId);
                    }
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Access rights reset to nobody.");
                }

                // step 2a: Proceed with recursive collection of file IDs (and
                // parsing of IMDI files including all the immediate links)

                boolean linkExists = !bootstrap;
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 2 " + new Date() + " Recursive IMDI file processing starts at " + topNodeURL);
                // linkExists, set just above as the opposite of bootstrap, is passed to
                // handleIMDIFile for the top node. This separate parse of the top file serves only
                // the URID and corpus link checks below; the recursive processing happens in
                // handleIMDIFile.
                IMDIContentHandler imdiCH = new IMDIContentHandler();
                if ("true".equalsIgnoreCase(myProps.getProperty("AllowAbsoluteFileURLs"))) {
                    imdiCH.setBlockAbsolute(false);
                }
                try {
                    // clearLists resets the handler's collected links before parsing, so the
                    // corpus links checked below come only from the top file.
                    imdiCH.clearLists();
                    imdiCH.parse(topNodeURL);
                } catch (SAXException saxe) {
                    // A top file that cannot be parsed or read ends the run in either mode.
                    CorpusstructureEventDispatcher.getInstance().error(this, "Cannot parse top IMDI file! SAX Error: " + saxe + " URL: " + topNodeURL, saxe);
                    throw new IllegalStateException("ArchiveCrawler: Cannot parse top IMDI file, cannot bootstrap");
                } catch (IOException ioe) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "Cannot parse top IMDI file! I/O Error: " + ioe + " URL: " + topNodeURL, ioe);
                    throw new IllegalStateException("ArchiveCrawler: Cannot read top IMDI file, cannot bootstrap");
                }

                String topNodeURID = null;
                // In update mode the top node's URID is taken from the file when present, with no
                // further checks.
                if (!bootstrap) {
                    if (imdiCH.getURID() != null) {
                        topNodeURID = imdiCH.getURID();
                    }
                } else {
                    boolean uridsInFile = false;
                    boolean hasCorpusLinks = false;

                    // In bootstrap mode the top file must have at least one corpus link, otherwise
                    // the whole run is refused.
                    uridsInFile |= (imdiCH.getURID() != null);
                    Iterator<IMDINode> iIter = imdiCH.getCorpusLinks().iterator();
                    if (iIter.hasNext()) {
                        hasCorpusLinks = true;
                    }
                    if (!hasCorpusLinks) {
                        // no point in bootstrapping the whole world

                        CorpusstructureEventDispatcher.getInstance().error(this, "Top node must be a corpus node with some corpus links: " + topNodeURL);
                        throw new IllegalStateException("ArchiveCrawler: Top IMDI file contains no corpus links, bootstrap rejected");
                    }
                    iIter = null;
                    // When the file carries a URID whose prefix matches the archive's Handle
                    // prefix, it is reused for the top node; when the prefixes differ only a
                    // message is logged and topNodeURID keeps the file's value. A file without a
                    // URID leaves topNodeURID null.
                    if (uridsInFile) {
                        if (imdiCH.getURID() != null) {
                            topNodeURID = imdiCH.getURID();
                        }
                        if (topNodeURID == null) {
                            CorpusstructureEventDispatcher.getInstance().error(this, "Top node has URID but URIDs are disabled in configuration: " + imdiCH.getURID());
                            throw new IllegalStateException("ArchiveCrawler: Top node has URID but URIDs are disabled in configuration: " + imdiCH.getURID());
                        }
                        if (NodeIdUtils.doesPIDPrefixMatch(topNodeURID, ao.getArchiveRoots().getHandlePrefix())) {
                            CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Bootstrap: Top node IMDI file contains URIDs with our own prefix, will re-use URIDs from files");
                            if (!NodeIdUtils.arePIDsEqual(imdiCH.getURID(), topNodeURID)) {
                                CorpusstructureEventDispatcher.getInstance().error(this, "Top node claims to have a non-top URID: " + imdiCH.getURID() + " (we expected: " + topNodeURID + ")");
                                throw new IllegalStateException("ArchiveCrawler: Top node claims to have a non-top URID: " + imdiCH.getURID() + " (expected: " + topNodeURID + ")");
                            }
                        } else {
                            CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Bootstrap: Top node IMDI file contains URIDs we don't own. Issue new nodeid's.");
                        }
                    } else {
                        topNodeURID = null;
                        CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Bootstrap: Top node IMDI file contains no URIDs yet, will allocate new URIDs");
                    }
                }

                // The top node gets null for both parent-related arguments and carries the URID
                // chosen above, which may be null.
                IMDINode topNode = new IMDINode(topNodeURL, null, null, topNodeURID);

                // This single call does the recursive processing of the tree from the top node;
                // afterwards the handler holds the child links, the nodes with duplicate links and
                // the session files gathered on the way, read out just below.
                handler.handleIMDIFile(topNode, null, linkExists, alwaysUpdateImdi);
                Hashtable<String, HashSet<String>> childLinkHash = handler.getChildLinkHash();
                // Maps a node ID to the child IDs it links to more than once, as logBadIMDI later
                // reports them.
                badIMDIHash = handler.getBadIMDIHash();

// store the session file paths for later processing in step 5                
                Map<String, OurURL> nodeIdsToParseForMetadata = handler.getSessionsHash();
                // step 3: write children to database

                if (!cs.getStatus() || !ao.getStatus() || !cswr.getStatus() || !aowr.getStatus() || !imdidb.getStatus()) {
                    // Database status is checked after the crawl and again after storing links, so
                    // a connection failure inside the handlers or storeLinks ends the run before
                    // the next step.
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Database problems encountered, aborting");
                    throw new IllegalStateException("ArchiveCrawler: database connection error (in handleIMDIFile?)");
                }
                if (bootstrap) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 3 (bootstrap) " + new Date() + " About to write link structure to DB");
                } else {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 3 (normal) " + new Date() + " About to clear read rights in DB");
                }
                // Writes the collected tree only in bootstrap mode; in update mode storeLinks only
                // logs and returns.
                storeLinks(topNodeId, childLinkHash, bootstrap);

                // step 4: clear any still set reading rights and timestamps in corpusstructure DB    

                if (bootstrap) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 4 (bootstrap) " + new Date() + " Link structure stored.");
                } else {
                    try {
                        // In update mode the rights below the top node are now replaced by
                        // cleared; an unknown node only logs a warning.
                        cswr.replaceDescendantAccessRights(topNodeId, null, "cleared", -1);
                    } catch (UnknownNodeException une) {
                        CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: could not clear access rights below node: " + topNodeId);
                    }
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 4 (normal) " + new Date() + " Cleared read rights in DB");
                }
                if (!cs.getStatus() || !ao.getStatus() || !cswr.getStatus() || !aowr.getStatus() || !imdidb.getStatus()) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Database problems encountered, aborting");
                    throw new IllegalStateException("ArchiveCrawler: database connection error (in storeLinks?)");
                }
                // Session files gathered during the crawl are parsed into the metadata database
                // next; a cancelled metadata step still continues to the search URL and index
                // steps.
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 5a " + new Date() + " About to process metadata below node: " + topNodeId);
                // step 5: import contents of IMDI session files into the second database

                processMetadata(bootstrap, nodeIdsToParseForMetadata, progressMonitor, imdidb);
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 6 " + new Date() + " Done with metadata processing");
                // A given search servlet URL is saved in the database; without one, update mode
                // reads the URL stored there so the index step below can still run.
                if (mdSearchServletURL != null) {
                    csdbimplac.setSearchServletURL(mdSearchServletURL);
                } else if (!bootstrap) {
                    mdSearchServletURL = csdbimplac.getSearchServletURL(); // will use database if available
                }
            } catch (OutOfMemoryError err) {
                // Running out of memory in any step becomes an IllegalStateException; the finally
                // below still runs.
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Out of Memory Error occured: " + err, err);
                throw new IllegalStateException("ArchiveCrawler: did not complete due to out of memory error");
            } finally {
                // Runs on success and failure alike: indexes are built after the whole tree is
                // processed, then the AMS service is called if a URL was given, then the second
                // writer, if any, is closed.
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 7a " + new Date() + " Will create indexes and close corpusstructure DB");
                csdbimplac.finishUpdate(); // create indices after processing entire tree
                if (amsURL != null) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 7b " + new Date() + " Triggering AMS recalculation");
                    // Called even when the crawl threw, because it sits in the finally block.
                    triggerAmsRecalculation(amsURL, topNodeId);
                }
                CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler: after finishUpdate()");
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 8 " + new Date() + " About to close corpusstructure DB and write buffers");
// close corpusstructure DB and close all write buffers, but only now!
                if (aowr2 != null) {
                    aowr2.close(); // closes buffer and DB

                    aowr2 = null;
                }
                CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler: down");
                // Dropping the local reference does not close the connection; cs, cswr, ao and
                // aowr still refer to it and are closed in the outer finally.
                csdbimplac = null;
            }

            // log bad IMDI files

            if (!badIMDIHash.isEmpty()) {
                // A separate read-only connection is opened just for this report, because it needs
                // object URLs for the node IDs.
                ArchiveObjectsDB ao = createReadOnlyDBImpl(dbname);
                logBadIMDI(ao, accessContext, badIMDIHash);
                ao.close();
            }

            // Create MD index files in external tool using internally collected metadata

            if (simpleSearchIndex) {

                // On PostgreSQL the index step needs a search servlet URL; without one the run
                // logs an error and returns, in both modes.
                if (mdSearchServletURL == null
                        && realDBName.startsWith("jdbc:postgresql")) {

                    if (bootstrap) {
                        CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: For central indexer the location of the SearchServletURL must be specified!");
                        return;
                    }

                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Index update has to use SearchServletURL!");
                    return;

                }

                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 9 " + new Date() + " About to create index");

                // With another database and no servlet URL, STEP 9 and 10 are only logged and no
                // index is built.
                if (mdSearchServletURL != null) {
                    // run the external indexing program in servlet mode
                    // decide on useful start node

                    ArchiveObjectsDB ao = null;     // our archive objects database, read-only

                    try {
                        // The top node URL is mapped to its node ID over a separate read-only
                        // connection that is closed at once; the finally covers the case where
                        // getObjectId throws.
                        ao = createReadOnlyDBImpl(dbname);
                        String indexStartNode = ao.getObjectId(topNodeURL);
                        ao.close();
                        ao = null;
                        // A bootstrap run, or one whose top node is the archive root, rebuilds the
                        // whole index; any other top node only updates the index below it.
                        if (bootstrap || indexStartNode.equals(cs.getRootNodeId())) {
                            // global index update required

                            if (!bootstrap) {
                                CorpusstructureEventDispatcher.getInstance().warn(this, "ArchiveCrawler: Running indexer in bootstrap mode as top node == root node");
                            }
                            makeRemoteIndex(mdSearchServletURL, dbname, progressMonitor);
                        } else {
                            // local index update is sufficient

                            updateRemoteIndex(indexStartNode, mdSearchServletURL, dbname, progressMonitor);
                        }
                    } catch (IOException ioe) {
                        // Index failures are only logged; runCrawler still returns normally.
                        CorpusstructureEventDispatcher.getInstance().error(this, "Exception during remote index creation: " + ioe, ioe);
                    } finally {
                        if (ao != null) {
                            ao.close();
                        }
                    }
                }
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 10 " + new Date() + " Done with index creation");
            }
        } finally {
            // shutdown on the writers happens only when calledFromMain is set, and before the
            // close calls below.
            if (calledFromMain) {
                // Shut down JDBC databases when we are run from main()
                if (cswr != null) {
                    cswr.shutdown();
                }
                if (aowr != null) {
                    aowr.shutdown();
                }
                if (aowr2 != null) {
                    aowr2.shutdown();
                }
            }

            // Each handle is closed if it was set; fields not yet assigned because of an early
            // return or exception stay null and are skipped.
            if (cs != null) {
                cs.close();
            }
            if (cswr != null) {
                cswr.close();
            }
            if (ao != null) {
                ao.close();
            }
            if (aowr != null) {
                aowr.close();
            }
            if (aowr2 != null) {
                aowr2.close();
            }
            if (imdidb != null) {
                imdidb.close();
            }
            CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler:  " + new Date() + " Database closed");
        }
    } // runCrawler()

    /**
     * Sends one GET request to the AMS service to recalculate rights below a node. The node ID is
     * URL-encoded and appended to the given URL, so the URL must end where the ID belongs, e.g. a
     * colon in the ID becomes %3A. Only status 200 counts as success; other statuses log a
     * warning, URI or I/O errors log an error, and nothing is thrown to the caller.
     */
    private void triggerAmsRecalculation(String url, String nodeid) {
        try {
            URI amsApi = new URI(url + URLEncoder.encode(nodeid, "UTF-8"));
            // A new client is made for each call.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(amsApi);
            HttpResponse response = client.execute(get);
            StatusLine sl = response.getStatusLine();
            if (sl.getStatusCode() == 200) {
                CorpusstructureEventDispatcher.getInstance().info(this, "AMS recalculation succesfully triggered.");
            } else {
                CorpusstructureEventDispatcher.getInstance().warn(this, "AMS recalculation failed http status code = " + sl.getStatusCode() + ", url = " + amsApi.toString());
            }

        } catch (URISyntaxException ex) {
            CorpusstructureEventDispatcher.getInstance().error(this, "Failed to trigger ams rights calculation.", ex);
        } catch (IOException ex) {
            CorpusstructureEventDispatcher.getInstance().error(this, "Failed to trigger ams rights calculation.", ex);
        }
    }

    /**
     * Creates a read-only instance of the corpusstructure database implementation
     *
     * @param dbName the database name to use
     * @return the new instance
     */
    private CorpusStructureDBImpl createReadOnlyDBImpl(String dbName) {
        // Opens a corpus structure connection by name only, without the bootstrap flag or
        // credentials the write connection uses.
        return new CorpusStructureDBImpl(dbName);
    }

    /**
     * Creates the external metadata indices for all metadata in the database by
     * accessing a search servlet.
     *
     * @param indexerServletURL URL of the servlet used to create the metadata index
     * @param dbname            corpusstructure database name
     * @throws IOException if anything went wrong with talking to the servlet
     */
    public void makeRemoteIndex(String indexerServletURL,
            String dbname,
            ProgressMonitor progressMonitor)
            throws IOException {
        // A null node ID makes updateRemoteIndex send action=create instead of action=update.
        updateRemoteIndex(null, indexerServletURL, dbname, progressMonitor);
    }

    /**
     * Updates (or re-creates) external metadata indices for all sessions below the given node by
     * accessing a search servlet.
     *
     * @param rootNodeId        the root node to start updating the index at, null means build index from scratch
     * @param indexerServletURL URL of the servlet used to create the metadata index
     * @param dbname            corpusstructure database name
     * @param progressMonitor   gui progress monitor, can be null for no progress output
     * @throws IOException if anything went wrong with talking to the servlet
     */
    public void updateRemoteIndex(String rootNodeId,
            String indexerServletURL,
            String dbname,
            ProgressMonitor progressMonitor)
            throws IOException {
        String url = null;
        OurURL urlServlet = null;

        try {
            if (rootNodeId == null) {
                url = indexerServletURL + "?action=create&service=" + dbname;
            } else {
                url = indexerServletURL + "?action=update&service=" + dbname + "&nodeid=" + URLEncoder.encode(rootNodeId, "UTF-8");
            }
            urlServlet = new OurURL(url);
        } catch (UnsupportedEncodingException uee) {
            // Both URL-building failures become IOException, so callers handle a single exception
            // type.
            throw new IOException("updateRemoteIndex: UTF-8 not supported??");
        } catch (MalformedURLException mue) {
            throw new IOException("updateRemoteIndex: Invalid URL: " + url);
        }
        CorpusstructureEventDispatcher.getInstance().info(this, "Opening connection to URL: " + urlServlet);
        // The connection only reads: input on, output off, no caching.
        URLConnection servletConnection = urlServlet.openConnection();
        servletConnection.setDoInput(true);
        servletConnection.setDoOutput(false);
        servletConnection.setUseCaches(false);
        servletConnection.setRequestProperty("Content-Type", "text");

        // Read the servlet's output and log it

        InputStream instr = servletConnection.getInputStream();
        String line;
        // The response is read to the end as UTF-8 and each line is logged at debug level; its
        // content is only logged.
        BufferedReader reader = new BufferedReader(new InputStreamReader(instr, "UTF-8"));
        while ((line = reader.readLine()) != null) {
            CorpusstructureEventDispatcher.getInstance().debug(this, line);
        }
        // An IOException while reading propagates to the caller; runCrawler catches and logs it.
        reader.close();
    }

    /**
     * Decides where the crawl may start and returns that node ID, or null to refuse. It reads the
     * root node ID and the root's URL in the top node's access context over a read-only
     * connection. No root URL means no tree yet: bootstrap then returns the root ID and sets
     * createFromScratch, while update mode refuses. Otherwise the top URL must map to a known
     * node, bootstrap must start exactly at the root, and update mode needs a canonical virtual
     * path and a name path for the node.
     */
    private String verifyTopNode(OurURL topNodeURL, String dbname, boolean bootstrap) {
        CorpusstructureEventDispatcher.getInstance().info(this, "verifyTopNode: dbname=" + dbname + " topnode=" + topNodeURL);

        CorpusStructureDBImpl csdbiTest = null;
        try {
            OurURL topTestURL = null;
            try {
                csdbiTest = createReadOnlyDBImpl(dbname);
                final String rootNodeId = csdbiTest.getRootNodeId();
                final int accessContext = csdbiTest.getArchiveRoots().getAccessContextFromURI(topNodeURL.toString());
                CorpusstructureEventDispatcher.getInstance().debug(this, "verifyTopNode :: rootNodeId = " + rootNodeId + ", accessContent = " + accessContext);
                // The root's URL is looked up in the same access context as the top node; only
                // whether it is null is tested below.
                topTestURL = csdbiTest.getObjectURL(rootNodeId, accessContext);
            } catch (UnknownNodeException une) {
                // An unknown root only logs an error; topTestURL stays null, so bootstrap mode
                // goes on to create the root and update mode refuses below.
                if (csdbiTest != null) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "UNE at getObjectURL for root: " + csdbiTest.getRootNodeId() + " --> " + une);
                } else {
                    CorpusstructureEventDispatcher.getInstance().error(this, "UNE near getObjectURL: Failed createReadOnlyDBImpl() call --> " + une);
                }
            } catch (Exception e) {
                // Any other read failure in bootstrap mode sets daanHack and returns the ID made
                // by TONODEID(0) at once, skipping every check below; in update mode it only logs
                // and continues with topTestURL still null.
                if (bootstrap) {
                    CorpusstructureEventDispatcher.getInstance().warn(this, "verifyTopNode(): error reading from CorpusStructureDBImpl probably bootstrapping with HSQLDB");
                    daanHack = true;

                    return NodeIdUtils.TONODEID(0);
                } else {
                    CorpusstructureEventDispatcher.getInstance().error(this, "VerifyTopNode(): error reading from DB: " + e);
                }
            }
            CorpusstructureEventDispatcher.getInstance().debug(this, "verifyTopNode :: URL for root: " + csdbiTest.getRootNodeId() + " --> " + topTestURL);
            if (topTestURL == null) {
                if (bootstrap) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Bootstrap will CREATE root node: " + topNodeURL);
                    createFromScratch = true;
                    return csdbiTest.getRootNodeId();
                } else {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Root node undefined, must use bootstrap mode!");
                    return null;
                }
            }
            // The top URL must already be registered as an object; an unknown URL returns null.
            String topNodeId = csdbiTest.getObjectId(topNodeURL);
            if (topNodeId == null) {
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Crawling must start at a known node!");
                CorpusstructureEventDispatcher.getInstance().error(this, "Consider crawling from a higher node.");
                return null;
            }

            if (bootstrap) {
                // Bootstrap with an existing root is accepted only when the top node is that root.
                if (csdbiTest.getRootNodeId().equals(topNodeId)) {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Bootstrap mode: Selected top node matches existing root node, good.");
                    return topNodeId;
                } else {
                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Bootstrap mode must start at the root node, in your context: " + topTestURL);
                    CorpusstructureEventDispatcher.getInstance().error(this, "You selected another node, " + topNodeId + ", at: " + topNodeURL);
                    CorpusstructureEventDispatcher.getInstance().error(this, "You can use the Mover to correct the URL of root node " + csdbiTest.getRootNodeId() + " first!");
                    return null;
                }
            }

            String np, vp;
            try {
                // A node whose canonical virtual path or name path is missing, or which is not
                // connected to the tree, is refused.
                vp = csdbiTest.getCanonicalVPath(topNodeId);
                np = csdbiTest.getNamePath(topNodeId);
                if (vp == null || np == null) {
                    CorpusstructureEventDispatcher.getInstance().error(this, "Corpusstructure error, cannot start at this URL: " + topNodeURL);
                    return null;
                } else {
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Will start at VPath:     " + vp);
                    CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: Will start at name path: " + np);
                }
            } catch (UnknownNodeException une) {
                CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: Selected node " + topNodeId + " is not connected to the corpusstructure tree!");
                CorpusstructureEventDispatcher.getInstance().error(this, "You cannot start at this URL: " + topNodeURL);
                CorpusstructureEventDispatcher.getInstance().debug(this, "Corpusstructure exception was: ", une);
                return null;
            }

            return topNodeId;
        } finally {
            // Runs on every return path, including the early returns inside the try.
            if (csdbiTest != null) {
                csdbiTest.close();
            }
        }
    }

    /**
     * Processes the IMDI session files whose node ID and full path are given as
     * map entries (keys = nodeId, values = OurURL with full path). If progress GUI information is
     * required, provide an (initialized) progressMonitor.
     *
     * @param bootstrap              true means that the metadata tables are considered empty
     * @param nodeIdsToParse         listing the session files to parse for metadata (keys: nodeID values: full pathNames)
     * @param progressMonitor        progress monitor (may be null)
     * @param imdidb                 database to store metadata xml in
     * @return true on success, false on cancellation
     */
    private boolean processMetadata(boolean bootstrap,
            Map<String, OurURL> nodeIdsToParse,
            ProgressMonitor progressMonitor,
            IMDIDB imdidb) {
        // i and imax live outside the try so the finally block can report how far processing got.
        int i = 0;
        int imax = 0;

        try {
            int count = 0;
            // The keys are copied into an array once, so the loop runs over a fixed list of
            // sessions in the map's iteration order.
            String[] sessions = nodeIdsToParse.keySet().toArray(new String[0]);
            imax = sessions.length;
            CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler: processing metadata, number of sessions: " + imax);
            if (progressMonitor != null) {
                progressMonitor.setNote("Parsing IMDI Session files ...");
            }
            for (i = 0; i < imax; i++) {
                OurURL url = nodeIdsToParse.get(sessions[i]);
// process each file
                try {
                    // Cancellation is checked only when a progress monitor exists, before each
                    // session; returning false still runs the finally block.
                    if (progressMonitor != null) {
                        if (progressMonitor.isCanceled()) {
                            return false;
                        }
                        // Progress covers 50 to 100 with integer division, e.g. at count 5 of 20
                        // sessions, 50 + 250 / 20 = 62.
                        progressMonitor.setProgress(50 + (50 * count) / sessions.length);
                        progressMonitor.setNote("Parsing IMDI Session file ..." + count++);
                    }
                    CorpusstructureEventDispatcher.getInstance().info(this, "Adding metadata for: " + sessions[i] + " " + url);

                    // Each session node needs exactly one name path; null or several paths throw,
                    // and the catch below logs that and moves on to the next session.
                    Node node = cs.getNode(sessions[i]);
                    String[] treePaths = cs.translateToNamePath(new String[]{node.getNodeId()});
                    if (treePaths == null) {
                        throw new IllegalStateException("No treepath found for node " + node.getNodeId());
                    }
                    if (treePaths.length != 1) {
                        throw new IllegalStateException("Expected one treepath for node " + node.getNodeId() + " but found " + treePaths.length + ".");
                    }
                    String treePath = treePaths[0];
                    // The node, its file URL and its name path are stored together in the metadata
                    // database.
                    imdidb.addIMDINode(node, url, treePath);
                } catch (Exception e) {
                    // display a message and do nothing                       

                    CorpusstructureEventDispatcher.getInstance().error(this, "ArchiveCrawler: processMetadata: IMDIDB Error accessing: " + url + ", " + e, e);
                }
            } // for i=0...nodeIDsToParse.size()-1
            // Reached after the loop ends, even when some sessions failed and were only logged.
            return true;
        } catch (OutOfMemoryError oome) {
            CorpusstructureEventDispatcher.getInstance().error(this, "processMetadata aborted early: ran out of memory: " + oome, oome);
            // Out of memory ends the method with a NullPointerException carrying this message.
            throw new NullPointerException("processMetadata aborted early: ran out of memory");
        } finally {
            // flush and finishUpdate run on every exit, including cancellation and out of memory,
            // so buffered metadata is written and indexes are built.
            if (imdidb != null) {
                CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: STEP 5b " + new Date() + " About to create DB indexes and close IMDI DB");
                imdidb.flush();
                imdidb.finishUpdate();
            }
            // i is increased before comparing, so a finished loop (i equal to imax) logs nothing,
            // while a cancel at i = 3 of 10 reports session 4 of 10, the one-based number of the
            // session being handled.
            if (++i < imax) {
                CorpusstructureEventDispatcher.getInstance().error(this, "processMetadata aborted at session " + i + " of " + imax);
            }
            CorpusstructureEventDispatcher.getInstance().debug(this, "processMetadata finalized");
        }
    } // processMetadata()

    /**
     * displays for each access context the IMDI nodes that contain duplicate
     * links, using the given parameter list
     *
     * @param myAO        archive objects DB, available for access by the caller
     * @param accessContext
     * @param badIMDIHash
     */
    private void logBadIMDI(ArchiveObjectsDB myAO, int accessContext,
            Hashtable<String, HashSet<String>> badIMDIHash) {
        OurURL imdiURL, childURL;

        // An empty map logs nothing.
        if (badIMDIHash.isEmpty()) {
            return;
        }

        Enumeration<String> badIMDIEnum = badIMDIHash.keys();
        while (badIMDIEnum.hasMoreElements()) {
            String anIMDI = badIMDIEnum.nextElement();
            imdiURL = null;
            try {
                // When a node or child has no URL in this context, the warning shows null for it
                // and the loop goes on.
                imdiURL = myAO.getObjectURL(anIMDI, accessContext);
            } catch (UnknownNodeException une) {
            }
            HashSet<String> duplicateChildren = badIMDIHash.get(anIMDI);
            Iterator<String> duplicateIter = duplicateChildren.iterator();
            while (duplicateIter.hasNext()) {
                String aChild = duplicateIter.next();
                childURL = null;
                try {
                    childURL = myAO.getObjectURL(aChild, accessContext);
                } catch (UnknownNodeException une) {
                }
                CorpusstructureEventDispatcher.getInstance().warn(this, "IMDI " + anIMDI + " URL [" + imdiURL + "] contains duplicate links to: " + aChild + " URL: [" + childURL + "]");
            }
        }
    } // logBadIMDI()

    /**
     * Actually makes an entry in the CorpusStructure table for the child node
     * IDs of the top node of the given root hash, and recursively for their
     * children. This is done essentially bottom-up. Only used in bootstrap mode;
     * in update mode the links are stored while crawling.
     *
     * @param topNodeId     the top node
     * @param childLinkHash the root hash of children
     * @param bootstrap
     */
    private void storeLinks(String topNodeId, Hashtable<String, HashSet<String>> childLinkHash,
            boolean bootstrap) {
        // Update mode has already written the links while crawling, so nothing is stored here.
        if (!bootstrap) {
            CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: storeLinks: already done while crawling, update mode");
            return; // incremental mode
        }

        // An empty child map stores nothing, not even a row for the top node, and linkRows stays
        // unchanged.
        if (childLinkHash.isEmpty()) {
            return;
        }

        CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: storeLinks starting");
        // The top node starts with an empty virtual path, canonical status and level 0.
        putChildrenIntoDB(topNodeId, "", true, 0, childLinkHash);
        CorpusstructureEventDispatcher.getInstance().info(this, "ArchiveCrawler: storeLinks done, put " + linkRows + " links in the CorpusStructure table");
    } // storeLinks()

    /**
     * Actually makes entries in the CorpusStructure table for all children of the given top node ID.
     * If any of these children have children of their own,
     * do the same recursively for those. Children whose ID starts with "!" and
     * their subtrees are entered as non-canonical.
     *
     * @param nodeId
     * @param vp             verbal path to reach this node from the root
     * @param canonical      false if this is a non-canonical link
     * @param level          in the tree, for statistics (0 is root)
     * @param childLinkHash the root hash of children
     */
    private void putChildrenIntoDB(String nodeId, String vp,
            boolean canonical, int level,
            Hashtable<String, HashSet<String>> childLinkHash) {
        // Children are handled before the node itself, so each child row is added before its
        // parent's row, and a node with no entry in the map is stored as a leaf. The path given to
        // a child is the parent's path plus the parent's ID: top T gets "", its child C gets "/T"
        // and C's child gets "/T/C".
        HashSet<String> c = childLinkHash.get(nodeId);
        if (c != null) {
            // Debug output is limited to the top levels: child counts for levels 0 to 2, subtree
            // messages for levels 0 and 1.
            if (level < 3) {
                CorpusstructureEventDispatcher.getInstance().debug(this, "putChildrenIntoDB: " + c.size() + " children at level " + level + " below " + nodeId);
            }
            Iterator<String> cIter = c.iterator();
            while (cIter.hasNext()) {
                String cid = cIter.next();
                if (level < 2) {
                    CorpusstructureEventDispatcher.getInstance().debug(this, "putChildrenIntoDB: put " + cid + " subtree of level " + level + " below " + nodeId);
                }
                // An ID starting with ! is looked up and stored without the !, e.g. !C as C, and
                // it and every node below it get canonical false because the flag is passed down.
                if (cid.startsWith("!")) {
                    cid = cid.substring(1);
                    putChildrenIntoDB(cid, vp + "/" + nodeId, false, level + 1, childLinkHash);
                } else {
                    putChildrenIntoDB(cid, vp + "/" + nodeId, canonical, level + 1, childLinkHash);
                }
            }
        }
        // Each visited node adds one row and one to linkRows, the top node included.
        cswr.addCorpusStructureEntry(nodeId, vp, canonical);
        linkRows++;
    }// putChildrenIntoDB()

    /**
     * The main method for running the collector from the command line.
     * See the class documentation for an explanation of what it does (more
     * or less).
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {

        final ArgumentParser parser = createArgumentsParser();

        Namespace ns = null;
        try {
            // Parses all options; unknown options or missing required ones end in handleError and
            // exit status 1.
            ns = parser.parseArgs(args);

            final ArchiveCrawlerProperties crawlerProperties = new ArchiveCrawlerProperties();

            final String subParser = ns.getString("subparser");

            // The subparser name decides where database settings come from: prop reads a
            // properties file, cla takes them from the command line.
            if (subParser.equals(PARSER_DB_PROPS)) {
                final String dbPropsFile = ns.getString("file");
                logger.info("Loading database properties from file [{}]", dbPropsFile);
                Properties props = new Properties();

                props.load(new FileInputStream(dbPropsFile));

                String dbname = "jdbc:";
                dbname = dbname + props.getProperty("driver") + "://";
                dbname = dbname + props.getProperty("host") + ":";
                dbname = dbname + props.getProperty("port") + "/";
                dbname = dbname + props.getProperty("database");

                crawlerProperties.setDbname(dbname);
                crawlerProperties.setUser(props.getProperty("username"));
                crawlerProperties.setPasswd(props.getProperty("password"));
            } else if (subParser.equals(PARSER_DB_CL)) {
                logger.info("Loading database properties from command line");
                crawlerProperties.setDbname(ns.getString("dbname"));
                crawlerProperties.setUser(ns.getString("user"));
                crawlerProperties.setPasswd(ns.getString("password"));
            }

            crawlerProperties.setSimpleSearchIndex(ns.getBoolean("simpleSearchIndex"));
            // An invalid node URL is caught below as MalformedURLException and exits with status
            // 1.
            crawlerProperties.setTopNodeURL(new OurURL(ns.getString("node")));
            crawlerProperties.setBootstrap(ns.getBoolean("bootstrap"));
            crawlerProperties.setFollowHTTP(ns.getBoolean("followHTTP"));
            // There is no GUI progress monitor when run from the command line.
            crawlerProperties.setProgressMonitor(null);
            crawlerProperties.setCheckHTTP(ns.getBoolean("checkHTTP"));
            crawlerProperties.setAlwaysUpdateImdi(ns.getBoolean("readAllIMDI"));
            crawlerProperties.setVerifyCertificate(ns.getBoolean("verifyCertificate"));
            crawlerProperties.setMdSearchServletURL(ns.getString("searchServletURL"));
            crawlerProperties.setAmsURL(ns.getString("amsURL"));

            final ArchiveCrawler crawler = new ArchiveCrawler(crawlerProperties);

            // An IllegalStateException from the crawl is not caught here and leaves main without
            // reaching the exit call below.
            crawler.runCrawler();
        } catch (ArgumentParserException e) {
            // Prints the parse error with usage and exits with status 1.
            parser.handleError(e);
            System.exit(1);
        } catch (MalformedURLException mue) {
            // ns is set here, because argument parsing succeeded before any MalformedURLException
            // could arise.
            logger.error("ArchiveCrawler: Not an URL: " + ns.getString("node"));
            System.out.println("Options: dbName [optional settings] startURL");
            System.exit(1);
        } catch (IOException ex) {
            // Only loading the properties file raises IOException here, so the prop subparser was
            // used and file is set.
            logger.error("Failed to load database connection properties from file: " + ns.getString("file"));
            System.exit(1);
        }

        // Exits with status 0 once the crawl has returned normally.
        System.exit(0);
    } // main()

    /**
     * Subparser names that main compares against the subparser destination.
     */
    private static final String PARSER_DB_PROPS = "prop";
    private static final String PARSER_DB_CL = "cla";

    private static ArgumentParser createArgumentsParser() {
        final ArgumentParser parser = ArgumentParsers.newArgumentParser("Crawler");

        // The chosen subparser's name is stored under subparser, which main reads to pick the
        // source of database settings.
        final Subparsers subParsers = parser.addSubparsers()
                .dest("subparser")
                .help("Specify how the database configuarion is processed.");

        // Boolean options take an explicit value, e.g. -bootstrap true; when left out, the default
        // set here applies.
        parser.addArgument("-bootstrap")
                .required(false)
                .type(Boolean.class)
                .setDefault(false)
                .help("If set to true will bootstrap the database.");

        parser.addArgument("-followHTTP")
                .required(false)
                .type(Boolean.class)
                .setDefault(false)
                .help("If set to true will follow http(s) links to externally hosted imdi files. Defaults to false; can be potentially slow.");

        parser.addArgument("-checkHTTP")
                .required(false)
                .type(Boolean.class)
                .setDefault(false)
                .help("");

        // Maps to alwaysUpdateImdi, which makes the crawler re-read files that have not changed.
        parser.addArgument("-readAllIMDI")
                .required(false)
                .type(Boolean.class)
                .setDefault(false)
                .help("If set to true will update unchanged imdi files.");

        // Defaults to true, unlike the other switches, so the index step runs unless turned off.
        parser.addArgument("-simpleSearchIndex")
                .required(false)
                .type(Boolean.class)
                .setDefault(true)
                .help("Update the metadata search index. Defaults to true.");

        // searchServletURL, amsURL and node are required, so a command-line run always has them
        // set.
        parser.addArgument("-searchServletURL")
                .required(true)
                .type(String.class)
                .help("URL to update the metadata search index");

        parser.addArgument("-amsURL")
                .required(true)
                .type(String.class)
                .help("URL to re-calculate the ams rights.");

        // false makes runCrawler install the accept-all trust manager before any HTTPS access.
        parser.addArgument("-verifyCertificate")
                .required(false)
                .type(Boolean.class)
                .setDefault(true)
                .help("If set to false https certificate errors will be ignored.");

        parser.addArgument("-node")
                .required(true)
                .type(String.class)
                .help("Path to the imdi file to start the crawler on.");

        // The prop subparser needs -file, the path of a properties file with the keys driver,
        // host, port, database, username and password.
        final Subparser propDB = subParsers.addParser(PARSER_DB_PROPS)
                .help("Start the crawler and load database connection settings from .properties file.");

        propDB.addArgument("-file")
                .required(true);

        // The cla subparser needs -dbname, -user and -password given directly.
        final Subparser cliDB = subParsers.addParser(PARSER_DB_CL)
                .help("Start the crawler and load database connection settings from the command line parameters (WARNING: potentially unsafe).");

        cliDB.addArgument("-dbname")
                .required(true)
                .help("JDBC database connection string.");

        cliDB.addArgument("-user")
                .required(true)
                .help("Database username.");

        cliDB.addArgument("-password")
                .required(true)
                .help("Database password.");
        return parser;
    }

    /**
     * Gets the error message of the last error from the file handlers
     */
    public String getLastErrorMessage() {
        // Delegates to the file handlers, which exist only after runCrawler has created them.
        return handler.getLastErrorMessage();
    }

    @Override
    public Logger getLogger() {
        // Returns the shared static class logger.
        return logger;
    }

    /**
     * Class to clean up database connections after Ctrl-C aborted the program.
     */
    static class ShutdownThread extends Thread implements Dispatchable {

        /**
         * Set once in the constructor; shutdown decides whether the connection is shut down as
         * well as closed.
         */
        CorpusStructureDBWriteImpl db = null;
        Logger logger = null;
        IMDIDB imdidb = null;
        boolean shutdown = false;

        ShutdownThread(CorpusStructureDBWriteImpl db,
                IMDIDB imdidb,
                Logger logger,
                boolean shutdown) {
            this.db = db;
            this.logger = logger;
            this.imdidb = imdidb;
            this.shutdown = shutdown;
        }

        /**
         * Code to run on ctrl-c interrupt: Release database lock, close
         * database (and shut it down if it was run from main)
         */
        @Override
        public void run() {
            // The update lock is freed first, then the connection is shut down when the flag is
            // set, then it is closed if its status is still good; the metadata database is closed
            // last.
            if (db != null) {
                CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler:ShutdownThread calling freeUpdateInProgressLock");
                db.freeUpdateInProgressLock();
            }
            // Shutdown is done only when the flag given at construction is true and the connection
            // reports a good status.
            if (shutdown && db != null && db.getStatus()) {
                db.shutdown(); // really close connections

            }
            if (db != null && db.getStatus()) {
                db.close();
            }
            if (imdidb != null && imdidb.getStatus()) {
                imdidb.close();
            }
            CorpusstructureEventDispatcher.getInstance().debug(this, "ArchiveCrawler:ShutdownThread: Closed " + ((shutdown) ? "and shut down" : "") + " databases");
        }

        @Override
        public Logger getLogger() {
            return logger;
        }
    } // ShutdownThread

    /**
     * Installs a trust manager whose checks accept every certificate chain and which reports no
     * accepted issuers, and makes it the default for HttpsURLConnection. This changes the
     * process-wide default for connections opened afterwards; a failure to install it is only
     * logged.
     */
    private void disableCertificateVerification() {
// Create a trust manager that does not validate certificate chains      
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs,
                        String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs,
                        String authType) {
                }
            }
        };

// Install the all-trusting trust manager
        try {
            // The SSL context is set up with no key managers, this trust manager and a new
            // SecureRandom.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            CorpusstructureEventDispatcher.getInstance().error(this, "Failed to install trust manager.", e);
        }
    }

    /**
     * Listeners receive each CrawlerEvent passed to fireCrawlerEvent.
     */
    public interface CrawlerEventListener extends EventListener {

        void handleCrawlerEvent(CrawlerEvent event);
    }

    /**
     * Holds listeners in registration order; a listener added twice is called twice, and remove
     * deletes only its first entry.
     */
    private List<EventListener> crawlerEventListeners = new ArrayList<EventListener>();

    /**
     * Add, remove and fire all synchronize on the crawler, so the list is not changed while it is
     * being iterated.
     */
    public synchronized void addEventListener(CrawlerEventListener listener) {
        crawlerEventListeners.add(listener);
    }

    public synchronized void removeEventListener(CrawlerEventListener listener) {
        crawlerEventListeners.remove(listener);
    }

    /**
     * Listeners are called in order on the caller's thread while the lock is held, and one that
     * throws stops the rest from being called. The cast holds because only CrawlerEventListener
     * instances can be added.
     */
    protected synchronized void fireCrawlerEvent(CrawlerEvent event) {
        final Iterator<EventListener> i = crawlerEventListeners.iterator();
        while (i.hasNext()) {
            ((CrawlerEventListener) i.next()).handleCrawlerEvent(event);
        }
    }

} //class ArchiveCrawler
