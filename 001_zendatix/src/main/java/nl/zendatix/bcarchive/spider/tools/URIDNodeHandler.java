package nl.zendatix.bcarchive.spider.tools;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.zendatix.bcarchive.spider.AbstractIMDINodeHandler;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.imdi.api.IMDIDom;
import nl.zendatix.imdi.api.IMDILink;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IMDI Tree Spider listener.<br>
 * Rewrites IMDI files in place: adds the missing URIDs to the file's own header and to its
 * links, and/or points each link with a URID at the current URL of its target, as given by the
 * resolver of IMDILink. Relative links stay relative.
 */
public class URIDNodeHandler extends AbstractIMDINodeHandler {
    private static Logger _logger = LoggerFactory.getLogger(URIDNodeHandler.class.getName());
    /** Elements whose text is a link */
    private static final String[] LINK_ELEMENTS = {"CorpusLink", "CatalogueLink", "ResourceLink"};
    private ArchiveAccessContext _aac = null;
    private boolean _addUrids = false;
    private boolean _updateLinks = false;
    private boolean _simulation = false;
    private boolean _verbose = true;

    public URIDNodeHandler(boolean addUrids, boolean updateLinks, ArchiveAccessContext aac) {
        _addUrids = addUrids;
        _updateLinks = updateLinks;
        _aac = aac;
    }

    /**
     * In simulation no IMDI file is changed; a changed document goes to logdom*.xml in the
     * current directory instead.
     */
    public void setSimulation(boolean simulation) {
        _simulation = simulation;
    }

    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }

    @Override
    public boolean handleCorpus(OurURL imdifile, OurURL parent) {
        return handleIMDI(imdifile);
    }

    @Override
    public boolean handleSession(OurURL imdifile, OurURL corpus) {
        return handleIMDI(imdifile);
    }

    @Override
    public boolean handleCatalogue(OurURL imdifile, OurURL parent) {
        return handleIMDI(imdifile);
    }

    public boolean handleLexicon(OurURL imdifile, OurURL parent) {
        _logger.warn("Lexicon files not supported: " + imdifile);
        return false;
    }

    public boolean handleLinkError(OurURL file, OurURL parent) {
        _logger.warn("Dead link: " + file + " (from: " + parent + ")");
        return true;
    }

    public boolean handleParseError(OurURL file, OurURL parent) {
        _logger.warn("Parse error: " + file);
        return true;
    }

    /**
     * Rewrites one local IMDI file. Returns false if it is not a local writable file or cannot
     * be parsed or written.
     */
    private synchronized boolean handleIMDI(OurURL url) {
        int context = _aac.getAccessContextFromURI(url.toString());
        java.nio.file.Path path = (context == 1 || context == 2) ? IMDILink.pathOf(url) : null;
        if (path == null) {
            _logger.error("Local IMDI files must be file: URLs below "
                + _aac.getRoot(ArchiveAccessContext.getFileUrlContext()) + ": " + url);
            return false;
        }
        File file = path.toFile();
        if (! _simulation && ! file.canWrite()) {
            _logger.error("IMDI file is write protected: " + file);
            return false;
        }
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            _logger.error("IMDI parse error: " + e + " at: " + url);
            return false;
        }
        boolean changed = false;
        Element root = doc.getDocumentElement();
        if (_addUrids && root.getAttribute("ArchiveHandle").length() == 0) {
            changed |= setURID(root, url);
        }
        for (String name : LINK_ELEMENTS) {
            NodeList links = doc.getElementsByTagName(name);
            for (int i = 0; i < links.getLength(); i++) {
                changed |= handleLink(url, (Element) links.item(i), false);
            }
        }
        NodeList descriptions = doc.getElementsByTagName("Description");
        for (int i = 0; i < descriptions.getLength(); i++) {
            changed |= handleLink(url, (Element) descriptions.item(i), true);
        }
        if (! changed) {
            _logger.debug("IMDI file unchanged: " + url);
            return true;
        }
        if (_simulation) {
            try {
                File log = File.createTempFile("logdom", ".xml", new File("."));
                new IMDIDom().writeDOM(doc, log, false);
                _logger.info("Would have rewritten: " + url + " as: " + log);
            } catch (IOException ioe) {
                _logger.info("Would have rewritten: " + url + " (no logdom file: " + ioe + ")");
            }
            return true;
        }
        if (! new IMDIDom().writeDOM(doc, file, false)) {
            return false;
        }
        _logger.info("Rewrote IMDI file: " + url);
        return true;
    }

    /**
     * Adds the URID or updates the link of one link element. The link is the text of the
     * element, or its Link attribute for an info file Description. Returns true if it changed.
     */
    private boolean handleLink(OurURL url, Element link, boolean inAttribute) {
        String text = (inAttribute ? link.getAttribute("Link") : link.getTextContent()).trim();
        if (text.length() == 0 || text.startsWith("notyet")) {
            return false;
        }
        OurURL target = IMDILink.toURL(url, text);
        if (target == null) {
            return false;
        }
        String urid = link.getAttribute("ArchiveHandle");
        if (_addUrids && urid.length() == 0) {
            return setURID(link, target);
        }
        if (! _updateLinks) {
            return false;
        }
        if (urid.length() == 0) {
            _logger.warn("Link without URID not updated: " + text + " in: " + url);
            return false;
        }
        OurURL current = IMDILink.getURL(urid);
        if (current == null) {
            _logger.warn("URID not resolved, link not updated: " + urid + " in: " + url);
            return false;
        }
        if (IMDILink.pathOf(current) != null ? IMDILink.pathOf(current).equals(IMDILink.pathOf(target))
                                              : current.toString().equals(target.toString())) {
            if (_verbose) {
                _logger.debug("Link unchanged: " + text + " in: " + url);
            }
            return false;
        }
        boolean relative = ! text.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") && ! text.startsWith("/");
        String newText = IMDILink.toLink(url, current, relative);
        if (inAttribute) {
            link.setAttribute("Link", newText);
        } else {
            link.setTextContent(newText);
        }
        _logger.info("Link " + text + " -> " + newText + " in: " + url);
        return true;
    }

    /**
     * Sets the URID of the object at target on element, if the resolver knows one.
     */
    private boolean setURID(Element element, OurURL target) {
        String urid = IMDILink.getURID(target);
        if (urid == null) {
            _logger.warn("No URID known for: " + target);
            return false;
        }
        element.setAttribute("ArchiveHandle", urid);
        if (_verbose) {
            _logger.debug("URID " + urid + " added for: " + target);
        }
        return true;
    }
}
