/*
 * Walks IMDI metadata files, either a single file or a whole tree through IMDISpider, and points
 * the corpusstructure database record for each URID it finds at the URL given in the file. main
 * reads the command-line flags, opens the writable DB and passes this listener to the spider,
 * whose corpus, session and catalogue callbacks all go to handleIMDI. handleIMDI parses the file
 * with one shared content handler, then sends the file's own URID and each linked node's URID/URL
 * pair through addItem2 to addItem3. addItem3 resolves the node id for the URID, leaves URLs the
 * DB already maps alone, checks that the target is reachable, and then either moves the existing
 * record or creates a new one. In simulation mode, move and create only log what they would have
 * written.
 */
package nl.zendatix.bcarchive.spider.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import nl.zendatix.bcarchive.spider.AbstractIMDINodeHandler;
import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.bcarchive.spider.IMDISpider;
import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWriteImpl;
import nl.zendatix.corpusstructure.FileInfo;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * IMDI Tree Spider listener.<br>
 * Resets the corpusstructure URLs of the URIDs found in IMDI files.
 * 
 */

public class URIDDBReset extends AbstractIMDINodeHandler {
	private static Logger _logger = LoggerFactory.getLogger(URIDDBReset.class.getName());
    /**
     * Taken from the DB's archive roots; used to classify each URL by access context and to turn
     * URLs into the URI form stored in the table.
     */
    private ArchiveAccessContext _aac = null;
    private ArchiveObjectsDBWrite _aodbwr = null;
    /**
     * When true, move and create return after logging, before any DB write.
     */
    private boolean _simulation = false;
	/**
	 * A single parser reused for every file; handleIMDI clears its lists before each parse, so
	 * they hold only the current file's nodes.
	 */
	private IMDIContentHandler _imdiCH = new IMDIContentHandler();
	
    public URIDDBReset(ArchiveObjectsDBWrite aodbwr, boolean simulation) {
    	_aac = aodbwr.getArchiveRoots();
        _aodbwr = aodbwr;
        _simulation = simulation;
		_imdiCH.setBlockAbsolute(true);
    }
	
    public static void main(String args[]) {
        OurURL url = null;
        boolean singleNode = false;
        boolean simulation = false;

        // Exactly four arguments are needed and the first must be a file: URL; anything else
        // prints usage and exits with status 1.
        if (args.length != 4 || !args[0].startsWith("file:")) {
            System.out.println("Usage:");
            System.out.println("1st argument: file: URL of start IMDI file");
            System.out.println("              Use 'file:single:...' style URL to disable recursion");
            System.out.println("              Use 'file:simulate:...' style URL to keep DB unchanged");
            System.out.println("2nd argument: jdbc URL for corpusstructure URID/nodeid storage");
            System.out.println("3rd argument: user name for JDBC");
            System.out.println("4th argument: password for JDBC (- for none)");
            System.out.println();
            System.out.println("Collects URIDs mentioned in IMDI files and resets URLs in corpusstructure");
            System.out.println("database for those URIDs to the URLs mentioned in the IMDI files.");
            System.exit(1);
        }
        // "file:single:" is 12 characters, so "file:single:/data/a.imdi" becomes
        // "file:/data/a.imdi".
        if (args[0].startsWith("file:single:")) {
            singleNode = true;
            args[0] = "file:" + args[0].substring(12);
        }
        // Checked after the single prefix, so "file:single:simulate:/x" sets both flags, while
        // "file:simulate:single:/x" sets only simulation and leaves "file:single:/x" as the URL.
        if (args[0].startsWith("file:simulate:")) {
            simulation = true;
            args[0] = "file:" + args[0].substring(14);
        }

        try {
            // A malformed URL is mapped to null so that the check below exits with a message.
            url = new OurURL(args[0]);
        } catch (MalformedURLException e) {
            url = (OurURL) null;
        }
        if (url == null) {
            System.out.println("Invalid URL: " + args[0]);
            System.exit(1);
        }

        ArchiveObjectsDBWrite aodbwr = new ArchiveObjectsDBWriteImpl(args[1], false, args[2], args[3]);
        // A false status means the DB could not be opened, and the tool exits before any file is
        // read.
        if (!aodbwr.getStatus()) {
        	System.out.println("Failed to open DB: "+args[2]);
        	System.exit(1);
        }
        URIDDBReset nh = new URIDDBReset(aodbwr, simulation);
        try {
	        // The single-file mode handles only the start file as a corpus with no parent and does
	        // not follow its links.
	        if (singleNode) {
	            _logger.info("Processing single IMDI Corpus file: " +
	                ((nh.handleCorpus(url, (OurURL) null)) ? "okay" : "error") +
	                " URL: " + url);
	        } else {
	            _logger.info("Recursive IMDI file processing, spider starts at: " + url);
	            IMDISpider sp = new IMDISpider();
	            sp.run(url, nh, true);
	        }
    	} finally {
    		if (aodbwr!=null) {
    			aodbwr.close();
    		}
    	}
    }

    /**
     * Resets the DB URLs for the URIDs found in an IMDI corpus file.
     *
     *  @param imdifile IMDI corpus file URI
     */
    @Override
    public boolean handleCorpus(OurURL imdifile, OurURL parent) {
        return handleIMDI(imdifile);
    }

    /**
     * Resets the DB URLs for the URIDs found in an IMDI session file.
     *
     *  @param imdifile IMDI session file URI
     */
    @Override
    public boolean handleSession(OurURL imdifile, OurURL corpus) {
        return handleIMDI(imdifile);
    }

    /**
     * Lexicon files are not parsed; they are logged and reported as failed by returning false.
     */
    public boolean handleLexicon(OurURL imdifile, OurURL parent) {
        _logger.warn("Lexicon files not supported: " + imdifile);
        return false;
    }

    @Override
    public boolean handleCatalogue(OurURL imdifile, OurURL parent) {
        return handleIMDI(imdifile);
    }

    /**
     * Dead links and parse errors are only logged and return true.
     */
    public boolean handleLinkError(OurURL file, OurURL parent) {
    	_logger.warn("Dead link: " + file + " (from: " + parent + ")");
        return true;
    }

    public boolean handleParseError(OurURL file, OurURL parent) {
    	_logger.warn("Parse error: " + file);
        return true;
    }

    /**
     * Common code for IMDI .imdi file handling.
     *
     *  @param url IMDI nodes file URI
     */
    private synchronized boolean handleIMDI(OurURL url) {
		int context = _aac.getAccessContextFromURI(url.toString());
		// Only contexts 1 and 2 are processed. Context 3 is logged as a non-file local URL and
		// returns false; any other context is logged as outside the file root and returns true.
		if (context != 1 && context != 2) {
                if (context == 3) {
                	_logger.warn("Local URLs must be file: URLs. Skipped: " + url);
                    return false;
                } else {
                    _logger.warn("Skipped non-local IMDI, not below our access context "
                        + _aac.getRoot(ArchiveAccessContext.getFileUrlContext()) + ": " + url);
                    return true;
                }
        }
        
		try {
			// Lists are cleared before parsing so nodes from the previously handled file are not
			// processed again.
			_imdiCH.clearLists();
		    _imdiCH.parse(url);
		} catch (SAXException saxe) {
			_logger.error("IMDI parse error: " + saxe + " at: " + url);
			return false;
		} catch (IOException ioe) {
			_logger.error("IMDI I/O error: " + ioe + " at: " + url);
			return false;
		} catch (Exception e) {
			_logger.error("Unexcepted parse exception: "+e+" at: " + url, e);
			return false;
		}

		// The file's own URID is mapped to the file's URL before its links are handled.
		if (_imdiCH.getURID()!=null) {
	        addItem2(_imdiCH.getURID(), url);
		}
		
	    // Links are gathered in a fixed order: corpus links, media, written resources, lexicon,
	    // info nodes, then the catalogue link if present.
	    Vector allLinks= new Vector();
	    Iterator iter = _imdiCH.getCorpusLinks().iterator();
	    while (iter.hasNext()) 
	        allLinks.add((IMDINode) iter.next());
	
	    iter = _imdiCH.getMediaNodes().iterator();
	    while (iter.hasNext()) 
	        allLinks.add((IMDINode) iter.next());

	    iter = _imdiCH.getWrittenNodes().iterator();
	    while (iter.hasNext()) 
	        allLinks.add((IMDINode) iter.next());

	    iter = _imdiCH.getLexiconNodes().iterator();
	    while (iter.hasNext()) 
	        allLinks.add((IMDINode) iter.next());

	    iter = _imdiCH.getInfoNodes().iterator();
	    while (iter.hasNext()) 
	        allLinks.add((IMDINode) iter.next());

	    if (_imdiCH.getCatalogueLink()!=null) {
	        allLinks.add(_imdiCH.getCatalogueLink());
	    }			
	    
	    // Each pair goes through addItem2, so an error on one link is logged and the remaining
	    // links are still processed.
	    for (iter = allLinks.iterator(); iter.hasNext(); ) {
	    	IMDINode node = (IMDINode) iter.next();
	        addItem2(node.getURID(), node.getURL());
	    }
	    
	    iter = null;
		// Returns true once parsing succeeds, whatever the outcome of the individual pairs.
		return true;
    }

    /**
     * Catches and logs any exception from addItem3, so a single bad pair never stops handleIMDI.
     */
    private void addItem2(String urid, OurURL url) {
    	try {
    		addItem3(urid, url);
    	} catch (Exception e) {
            _logger.error("Unexpected error while adding: " + urid +
							" Exception: " + e +
							" at: " + url, e);
    	}
    }
    
    @SuppressWarnings("unused")
	private void addItem(String urid, OurURL url) {
    	if (urid == null || urid.length() == 0) {
    		return;
    	}
        if (url.toString().startsWith("notyet")) {
            _logger.info("Notyet-URL skipped: " + url);
            return;
        }
        String newId = _aodbwr.getObjectForPID(urid);
        if (!NodeIdUtils.isNodeId(newId)) {
            _logger.warn("URID outside our prefix, not adding: " + urid);
            return;
        }
        String oldId = _aodbwr.getObjectId(url);
        if (oldId != null) {
        	if (newId.equals(oldId)) {
                _logger.debug("Object already known: " + newId + " urid: " + urid);
                return;
        	} else {
                _logger.warn("Object already has OTHER id, not adding! DB has: " + oldId + " file has: " + newId+" file has urid: " + urid);
                return;
        	}
        }
        FileInfo fi = new FileInfo(url);
        if (fi.getSize() <= 0) {
            _logger.warn("Object not accessible or empty: URID: " + urid + " URL: " + url);
            return;
        }
        if (fi.getSize() == 1) {
            _logger.info("Object seems to be remote: URID: " + urid + " URL: " + url);
        }
        if (fi.getSize() == 2) {
            _logger.info("Object has unknown size: URID: " + urid + " URL: " + url);
        }
        URI uri, oldURI = _aodbwr.getObjectURI(newId);
        boolean onsite;
        try {
            uri = _aac.stringToURI(url.toString());
        } catch (URISyntaxException use) {
            _logger.error("Invalid URI: " + use + " in: " + url);
            return;
        }
        int context = _aac.getAccessContextFromURI(uri.toString());
        onsite = context == ArchiveAccessContext.getFileUrlContext();
        uri = _aac.inTableContext(uri);

        if (oldURI != null) {
            // We have an old URI: move
        	if (_simulation) {
        		_logger.info("Would have reset URI for: " + newId + 
           	    	" From: " + oldURI + " To: " + uri);
        		return;
        	}
            if (!_aodbwr.moveArchiveObject(newId, uri)) {
                _logger.warn("URI reset failed for item: " + newId + 
               		" From: " + oldURI + " To: " + uri);
                return;
            }
            _logger.info("Reset URI for item: " + newId + 
               	" From: " + oldURI + " To: " + uri);
            return;
        }
        // No old URI? If we don't have old here, then re-add it
        _logger.warn("Re-adding item - no data was known for: " + newId);
    	if (_simulation) {
    		_logger.info("Would have added URI for: " + newId +
           	 " for: " + uri);
    		return;
    	}
        String realId = _aodbwr.newArchiveObject(newId, uri, urid,
                    new java.sql.Timestamp(42L), onsite, 1L, new java.sql.Timestamp(42L),
                    AccessInfo.create("everybody", "nobody"), null);
        if (!newId.equals(realId)) {
        	_logger.warn("Tried to add item: " + newId + 
        		" but got: " + realId + " for URI: " + uri);
        	return;
        }
        _logger.info("URID URL pair recorded: " +
            "nodeid: " + newId + " urid: " + urid +
            " URI: " + uri);
    }

    
	/**
	 * Processes one URID/URL pair: null or empty URIDs and URLs starting with "notyet" are
	 * skipped, and exceptions from the lookup and verification steps are caught and logged as
	 * warnings.
	 */
	private void addItem3(String urid, OurURL newUrl) {
		_logger.info("Processing: {} / {}", urid, newUrl);
		
    	if (urid == null || urid.length() == 0) {
    		return;
    	}
        if (newUrl.toString().startsWith("notyet")) {
            _logger.info("Notyet-URL skipped: " + newUrl);
            return;
        }
        
        try {
	        // Throws if the URID does not resolve to a node id, which ends processing of this pair
	        // in the catch below.
	        String nodeId = fetchNodeIdForPid(urid);
	        
	        // The order matters: an already-mapped URL stops here before the file is checked, and
	        // a failed file check throws before any move or create.
	        if (!doesUrlExist(newUrl, nodeId, urid)) {
		        verifyFileInfo(newUrl, urid);
		        
		        if (nodeId != null) {
		            // Known node id: move
		        	move(newUrl, nodeId, urid);
		        }
		        else {
			        create(newUrl, nodeId, urid);
		        }
	        }
	        else {
	        	_logger.info("Url exists");
	        }
        }
        catch (Exception ex) {
        	_logger.warn("", ex);
        }	        
	}

	/**
	 * Throws instead of returning a bad value, so the caller's catch logs the message and skips
	 * the pair.
	 */
	protected String fetchNodeIdForPid(String urid) throws Exception {
        String nodeId = _aodbwr.getObjectForPID(urid);
        if (!NodeIdUtils.isNodeId(nodeId)) {
            throw new Exception("URID outside our prefix, not adding: " + urid);
        }
        
        return nodeId;
	}
	
	
	/**
	 * Converts through stringToURI, where a syntax error is logged, and then inTableContext to get
	 * the form stored in the DB.
	 */
	protected URI ourUrlToUri(OurURL url) {
		URI uri = null;
		try {
            uri = _aac.stringToURI(url.toString());
       } catch (URISyntaxException use) {
           _logger.error("Invalid URI: " + use + " in: " + url);
       }
		 
        uri = _aac.inTableContext(uri);
		 
		 return uri;
	}
	
	
	/**
	 * Returns true whenever the DB already maps this URL to any id; only the log level differs.
	 * Example: the URL is stored under id A while the file's URID resolves to B, so a warning is
	 * logged, the method returns true and nothing is written.
	 */
	protected boolean doesUrlExist(OurURL url, String id, String urid) {
        String oldId = _aodbwr.getObjectId(url);
        
        if (oldId != null) {
        	if (id.equals(oldId)) {
                _logger.debug("Object already known: " + id + " urid: " + urid);
        	} else {
                _logger.warn("Object already has OTHER id, not adding! DB has: " + oldId + " file has: " + id+" file has urid: " + urid);
        	}
        	
        	return true;
        }
        
        return false;
	}
	
	
	/**
	 * A size of zero or less throws, so the pair is neither moved nor created. Sizes 1 and 2 are
	 * logged as remote and unknown size but allowed through; for example, size 2 logs a message
	 * and processing continues to move or create.
	 */
	protected void verifyFileInfo(OurURL url, String urid) throws Exception {
        FileInfo fi = new FileInfo(url);
        
        if (fi.getSize() <= 0) {
            throw new Exception("Object not accessible or empty: URID: " + urid + " URL: " + url);
        }
        if (fi.getSize() == 1) {
            _logger.info("Object seems to be remote: URID: " + urid + " URL: " + url);
        }
        if (fi.getSize() == 2) {
            _logger.info("Object has unknown size: URID: " + urid + " URL: " + url);
        }
	}
	
	
	/**
	 * Re-points an existing node id at the new URI; the old URI is read only for the log messages.
	 */
	protected void move(OurURL url, String nodeId, String urid) {
		URI uri = ourUrlToUri(url);
		URI oldURI = _aodbwr.getObjectURI(nodeId);
		
    	if (_simulation) {
    		_logger.info("Would have reset URI for: " + nodeId + "," + urid + 
           	    	" From: " + oldURI + " To: " + uri);
    		return;
    	}
    	
        // A false result from moveArchiveObject is logged as a failed reset and nothing else is
        // done.
        if (!_aodbwr.moveArchiveObject(nodeId, uri)) {
            _logger.warn("URI reset failed for item: " + nodeId + "," + urid + 
               		" From: " + oldURI + " To: " + uri);
            return;
        }
        
        _logger.info("Reset URI for item: " + nodeId + "," + urid + 
           	" From: " + oldURI + " To: " + uri);
	}
	
	
	/**
	 * Adds a new DB record for the node id at the URI from the IMDI file.
	 */
	protected void create(OurURL url, String nodeId, String urid) {
		URI uri = ourUrlToUri(url);
		
		int context = _aac.getAccessContextFromURI(uri.toString());
		// The record is marked onsite only when the converted URI's access context equals the file
		// URL context.
		boolean onsite = context == ArchiveAccessContext.getFileUrlContext();
	        
        _logger.warn("Re-adding item - no data was known for: " + nodeId + "," + urid);
		
    	if (_simulation) {
    		_logger.info("Would have added URI for: " + nodeId + "," + urid +
           	 " for: " + uri);
    		return;
    	}
    	
        // The node id is passed as the requested id, and the DB returns the id it actually used;
        // the timestamps, size and access rule are the fixed values shown.
        String realId = _aodbwr.newArchiveObject(nodeId, uri, urid,
                    new java.sql.Timestamp(42L), onsite, 1L, new java.sql.Timestamp(42L),
                    AccessInfo.create("everybody", "nobody"), null);
        // A returned id that differs from the requested one is logged as a warning rather than as
        // a recorded pair.
        if (!nodeId.equals(realId)) {
        	_logger.warn("Tried to add item: " + nodeId + "," + urid + 
        		" but got: " + realId + " for URI: " + uri);
        }
        else {
	        _logger.info("URID URL pair recorded: " +
	            "nodeid: " + nodeId + " urid: " + urid +
	            " URI: " + uri);
        }
	}
	
		
}
