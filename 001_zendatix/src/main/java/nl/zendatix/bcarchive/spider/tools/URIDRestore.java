/*
 * Builds node records in the corpusstructure database from the unique resource identifiers (URIDs)
 * found in IMDI metadata files. main either handles one file directly or hands this handler to an
 * IMDISpider, which calls the handleCorpus, handleSession, handleCatalogue and related callbacks.
 * Each accepted file is parsed by one shared IMDIContentHandler, and then the file's own URID and
 * every URID on its outgoing links are passed to addItem. addItem stores a new archive object only
 * when the URL is not yet in the database and the URID maps to a node id under the archive's
 * handle prefix.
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
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class URIDRestore extends AbstractIMDINodeHandler {

	private static Logger _logger =
		LoggerFactory.getLogger(URIDRestore.class.getName());

	/**
	 * Both the access context and the write interface come from the database object given to the
	 * constructor, so they describe the same corpusstructure storage.
	 */
	private ArchiveAccessContext _aac = null;
	private ArchiveObjectsDBWrite _aodbwr = null;

	/**
	 * A single parser instance is reused for every file, which is why handleIMDI is synchronized
	 * and clears its lists before each parse.
	 */
	private IMDIContentHandler _imdiCH = new IMDIContentHandler();

	public URIDRestore(ArchiveObjectsDBWrite aodbwr) {
		_aac = aodbwr.getArchiveRoots();
		_aodbwr = aodbwr;
		_imdiCH.setBlockAbsolute(true);
	}
	
	public static void main(String[] args) {

		OurURL url = null;
		boolean singleNode = false;

		// Exactly four arguments are required, and the first must be a file: URL; anything else
		// prints usage and exits with status 1.
		if (args.length != 4 || !args[0].startsWith("file:")) {
			System.out.println("Usage:");
			System.out.println("1st argument: file: URL of start IMDI file");
			System.out.println("              Use 'file:single:...' style URL to disable recursion");
			System.out.println("2nd argument: jdbc URL for corpusstructure URID/nodeid storage");
			System.out.println("3rd argument: user name for JDBC");
			System.out.println("4th argument: password for JDBC (- for none)");
			System.out.println();
			System.out.println("Collects URIDs mentioned in IMDI files and adds nodes to corpusstructure");
			System.out.println("storage as far as they were not already known in that corpusstructure.");
			System.exit(1);
		}

		// The prefix file:single: is 12 characters long, so for example file:single:/data/a.imdi
		// becomes file:/data/a.imdi with recursion turned off.
		if (args[0].startsWith("file:single:")) {
			singleNode = true;
			args[0] = "file:" + args[0].substring(12);
		}
		try {
			url = new OurURL(args[0]);
		}
		catch (MalformedURLException e) {
			url = null;
		}
		// A malformed URL ends up here as null, so the tool stops before it opens the database.
		if (url == null) {
			System.out.println("Invalid URL: " + args[0]);
			System.exit(1);
		}
		ArchiveObjectsDBWrite aodbwr = new ArchiveObjectsDBWriteImpl(
			args[1], false, args[2], args[3]);
		if (!aodbwr.getStatus()) {
			System.out.println("Failed to open DB: " + args[2]);
			System.exit(1);
		}
		URIDRestore handler = new URIDRestore(aodbwr);
		try {
			// Single mode calls handleCorpus directly with a null parent, while the spider's run
			// is given the handler and the flag true.
			if (singleNode) {
				_logger.info("Processing single IMDI file: "
					+ ((handler.handleCorpus(url, null)) ? "okay" : "error")
					+ " URL: " + url);
			}
			else {
				_logger.info("Recursive IMDI file processing, spider starts at: "
					+ url);
				IMDISpider sp = new IMDISpider();
				sp.run(url, handler, true);
			}
		}
		finally {
			if (aodbwr != null) {
				aodbwr.close();
			}
		}
	}

	// HANDLERS FOR OUR PARENT

	@Override
	public boolean handleCorpus(OurURL imdifile, OurURL parent) {
		// Corpus, session and catalogue files are all handled the same way, and the parent URL is
		// ignored.
		return handleIMDI(imdifile);
	}

	@Override
	public boolean handleSession(OurURL imdifile, OurURL corpus) {
		return handleIMDI(imdifile);
	}

	/**
	 * Lexicon files are refused, and false is returned to the caller.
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
	 * Dead links and parse errors are only logged, and both report true.
	 */
	public boolean handleLinkError(OurURL file, OurURL parent) {
		_logger.warn("Dead link: " + file + " (from: " + parent + ")");
		return true;
	}

	public boolean handleParseError(OurURL file, OurURL parent) {
		_logger.warn("Parse error: " + file);
		return true;
	}

	// HELPERS

	private synchronized boolean handleIMDI(OurURL url) {
		// Access contexts 1 and 2 go on to parsing, 3 is rejected with false, and any other value
		// is skipped but still returns true.
		int context = _aac.getAccessContextFromURI(url.toString());
		if (context == 1 || context == 2) {
			// inside our access context, parsed below
		}
		else if (context == 3) {
			_logger.warn("Local URLs must be file: URLs. Skipped: " + url);
			return false;
		}
		else {
			_logger.warn("Skipped non-local IMDI, not below our access context "
				+ _aac.getRoot(ArchiveAccessContext.getFileUrlContext())
				+ ": " + url);
			return true;
		}

		try {
			// Clearing first keeps links found in the previously parsed file from being recorded
			// again against this file.
			_imdiCH.clearLists();
			_imdiCH.parse(url);
		}
		catch (SAXException saxe) {
			_logger.error("IMDI parse error: " + saxe + " at: " + url);
			return false;
		}
		catch (IOException ioe) {
			_logger.error("IMDI I/O error: " + ioe + " at: " + url);
			return false;
		}
		catch (Exception e) {
			_logger.error("Unexcepted parse exception: " + e + " at: " + url, e);
			return false;
		}

		// The file's own URID is paired with the file URL before its links are processed.
		if (_imdiCH.getURID() != null) {
			addItem2(_imdiCH.getURID(), url);
		}

		// Corpus links, media, written resources, lexicons, info nodes and the optional catalogue
		// link are merged into one list, so all of them go through the same addItem path.
		Vector allLinks = new Vector();
		Iterator iIter = _imdiCH.getCorpusLinks().iterator();
		while (iIter.hasNext()) {
			allLinks.add((IMDINode) iIter.next());
		}
		iIter = _imdiCH.getMediaNodes().iterator();
		while (iIter.hasNext()) {
			allLinks.add((IMDINode) iIter.next());
		}
		iIter = _imdiCH.getWrittenNodes().iterator();
		while (iIter.hasNext()) {
			allLinks.add((IMDINode) iIter.next());
		}
		iIter = _imdiCH.getLexiconNodes().iterator();
		while (iIter.hasNext()) {
			allLinks.add((IMDINode) iIter.next());
		}
		iIter = _imdiCH.getInfoNodes().iterator();
		while (iIter.hasNext()) {
			allLinks.add((IMDINode) iIter.next());
		}
		if (_imdiCH.getCatalogueLink() != null) {
			allLinks.add(_imdiCH.getCatalogueLink());
		}
		iIter = allLinks.iterator();
		while (iIter.hasNext()) {
			IMDINode node = (IMDINode) iIter.next();
			addItem2(node.getURID(), node.getURL());
		}
		iIter = null;
		return true;
	}

	private void addItem2(String urid, OurURL url) {
		// Every exception is caught and logged here, so one bad link does not stop the other links
		// of the same file from being recorded.
		try {
			addItem(urid, url);
		}
		catch (Exception e) {
			_logger.error("Unexpected error while adding: " + urid
				+ " Exception: " + e + " at: " + url, e);
		}
	}

	private void addItem(String urid, OurURL url) {
		// A null or empty URID is silently ignored.
		if (urid == null || urid.length() == 0) {
			// ignore
		}
		else {
			// URLs beginning with the literal text notyet are logged and skipped before any
			// database lookup.
			if (url.toString().startsWith("notyet")) {
				_logger.info("Notyet-URL skipped: " + url);
				return;
			}
			String oldId = _aodbwr.getObjectId(url);
			// The lookup is by URL, while the new id is derived from the URID and the archive's
			// handle prefix; a result that is not a valid node id means the URID lies outside that
			// prefix.
			String newId = NodeIdUtils.handleToNodeId(urid, _aac.getHandlePrefix());
			if (!NodeIdUtils.isNodeId(newId)) {
				_logger.warn("URID outside our prefix, not adding: " + urid);
				return;
			}
			// Existing entries are never overwritten: a matching id is only logged at debug level,
			// and a conflicting id is warned about and left as it is.
			if (oldId != null) {
				if (newId.equals(oldId)) {
					_logger.debug("Object already known: " + newId + " urid: " + urid);
					return;
				}
				else {
					_logger.warn("Object already has OTHER id, not adding! DB has: "
						+ oldId + " file has: " + newId + " file has urid: " + urid);
					return;
				}
			}

			AccessInfo ai = AccessInfo.create("everybody", "nobody");


			URI uri = null;
			try {
				uri = _aac.stringToURI(url.toString());
			}
			catch (URISyntaxException use) {
				_logger.error("Invalid URI: " + use + " in: " + url);
				return;
			}
			// The context is computed from the full URI before inTableContext converts it, so the
			// onsite flag reflects the original form.
			int context = _aac.getAccessContextFromURI(uri.toString());

			boolean onsite = (context == ArchiveAccessContext.getFileUrlContext());
			uri = _aac.inTableContext(uri);
			// Both timestamps use the same fixed value and the version-like argument is 1; the
			// database may hand back a different id than the one requested.
			String realId = _aodbwr.newArchiveObject(newId, uri, urid,
				new Timestamp((long) 42), onsite,
				(long) 1, new Timestamp((long) 42), ai, null);
			// A mismatch is only logged; the object the database created is not removed.
			if (!newId.equals(realId)) {
				_logger.warn("Tried to add item: " + newId + " but got: "
					+ realId + " for URI: " + uri);
					return;
			}
			_logger.info("URID URL pair recorded: nodeid: " + newId + " urid: " + urid + " URI: " + uri);
		}
	}


}
