/*
 * Reads one IMDI file with a SAX parser and records its type, archive handle, name and title, plus
 * the links it holds, each resolved against the file's URL. parse stores the base URL and streams
 * the file into this handler. startElement and endElement keep a stack of open element names and a
 * text buffer. The link fields carry values from a resource element's start to its end. Results
 * build up across calls to parse until clearLists is called, so callers clear before each parse.
 */
package nl.zendatix.bcarchive.spider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one IMDI file and collects its type, its own URID, its name and title and
 * all links it contains (corpus links, catalogue link, media, written, lexicon and
 * info files), each resolved against the URL of the file.
 */
public class IMDIContentHandler extends DefaultHandler {

    private static Logger logger = LoggerFactory.getLogger(IMDIContentHandler.class.getName());

    /**
     * Defaults to true, so absolute file: links are dropped unless the caller turns this off.
     */
    private boolean blockAbsolute = true;
    private OurURL base = null;
    private String imdiType = null;
    private String urid = null;
    private String name = null;
    private String title = null;
    /**
     * The getters return these list objects themselves, so clearLists also empties lists that
     * callers still hold.
     */
    private List<IMDINode> corpusLinks = new ArrayList<IMDINode>();
    private List<IMDINode> mediaNodes = new ArrayList<IMDINode>();
    private List<IMDINode> writtenNodes = new ArrayList<IMDINode>();
    private List<IMDINode> lexiconNodes = new ArrayList<IMDINode>();
    private List<IMDINode> infoNodes = new ArrayList<IMDINode>();
    private IMDINode catalogueLink = null;

    // parser state
    private List<String> path = new ArrayList<String>();
    /**
     * Emptied at every start and end tag, so a leaf element's value is its full text, while mixed
     * content keeps only the text after the last child element.
     */
    private StringBuilder text = new StringBuilder();
    /**
     * Set when a ResourceLink ends and read when the enclosing MediaFile, WrittenResource or
     * LexiconResource ends; null means no ResourceLink text has been seen yet.
     */
    private String linkText = null;
    private String linkURID = null;
    private String linkName = null;
    private String format = null;

    /**
     * With blockAbsolute set (the default), absolute file: links are refused.
     */
    public void setBlockAbsolute(boolean blockAbsolute) {
        this.blockAbsolute = blockAbsolute;
    }

    /**
     * Forgets everything collected from previously parsed files.
     */
    public void clearLists() {
        // Only the results are reset here; parse itself resets base and path.
        imdiType = null;
        urid = null;
        name = null;
        title = null;
        corpusLinks.clear();
        mediaNodes.clear();
        writtenNodes.clear();
        lexiconNodes.clear();
        infoNodes.clear();
        catalogueLink = null;
    }

    public void parse(OurURL url) throws SAXException, IOException {
        base = url;
        // Clearing the stack keeps the depth test in endElement correct after an earlier parse
        // stopped midway through a document.
        path.clear();
        InputStream in = url.openConnection().getInputStream();
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, localName is normally filled; startElement falls back
            // to qName when it is empty.
            spf.setNamespaceAware(true);
            spf.newSAXParser().parse(in, this);
        } catch (ParserConfigurationException pce) {
            throw new SAXException(pce);
        } finally {
            in.close();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        String el = (localName == null || localName.length() == 0) ? qName : localName;
        path.add(el);
        text.setLength(0);
        if ("METATRANSCRIPT".equals(el)) {
            String type = atts.getValue("Type");
            // The type is matched without regard to case and stored in the exact form that
            // IMDISpider compares against; any other value is kept as given.
            if ("CORPUS".equalsIgnoreCase(type)) {
                imdiType = "Corpus";
            } else if ("SESSION".equalsIgnoreCase(type)) {
                imdiType = "Session";
            } else if ("CATALOGUE".equalsIgnoreCase(type)) {
                imdiType = "Catalogue";
            } else {
                imdiType = type;
            }
            urid = handle(atts);
        } else if ("CorpusLink".equals(el) || "CatalogueLink".equals(el) || "ResourceLink".equals(el)) {
            // Inside a resource, the resource's own start tag resets linkURID first, and then its
            // ResourceLink sets the handle and name here.
            linkURID = handle(atts);
            linkName = atts.getValue("Name");
        } else if ("MediaFile".equals(el) || "WrittenResource".equals(el) || "LexiconResource".equals(el)) {
            linkText = null;
            linkURID = null;
            format = null;
        } else if ("Description".equals(el) && atts.getValue("Link") != null && atts.getValue("Link").trim().length() > 0) {
            // An info link takes its handle from the Description element and gets no name or
            // format.
            IMDINode node = makeNode(atts.getValue("Link"), null, null, handle(atts));
            if (node != null) {
                infoNodes.add(node);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String el = path.remove(path.size() - 1);
        // After the pop, the top of the stack is the parent of the element that just ended, or
        // null at the root.
        String parent = path.isEmpty() ? null : path.get(path.size() - 1);
        String value = text.toString().trim();
        text.setLength(0);
        if ("CorpusLink".equals(el)) {
            IMDINode node = makeNode(value, linkName, null, linkURID);
            if (node != null) {
                corpusLinks.add(node);
            }
        } else if ("CatalogueLink".equals(el)) {
            // If there are several CatalogueLinks, the last one wins, and an unusable link sets
            // the field back to null.
            catalogueLink = makeNode(value, linkName, null, linkURID);
        } else if ("ResourceLink".equals(el)) {
            linkText = value;
        } else if ("Format".equals(el) && isResource(parent)) {
            format = value;
        } else if (isResource(el) && linkText != null) {
            IMDINode node = makeNode(linkText, null, format, linkURID);
            if (node != null) {
                if ("MediaFile".equals(el)) {
                    mediaNodes.add(node);
                } else if ("WrittenResource".equals(el)) {
                    writtenNodes.add(node);
                } else {
                    lexiconNodes.add(node);
                }
            }
            linkText = null;
        } else if (("Corpus".equals(parent) || "Session".equals(parent) || "Catalogue".equals(parent)) && path.size() == 2) {
            if ("Name".equals(el)) {
                name = value;
            } else if ("Title".equals(el)) {
                title = value;
            }
        }
    }

    private boolean isResource(String el) {
        return "MediaFile".equals(el) || "WrittenResource".equals(el) || "LexiconResource".equals(el);
    }

    private String handle(Attributes atts) {
        String h = atts.getValue("ArchiveHandle");
        // A blank or missing ArchiveHandle gives null, so a link never carries an empty handle.
        return (h == null || h.trim().length() == 0) ? null : h.trim();
    }

    /**
     * Resolves a link against the URL of the parsed file; returns null for an empty,
     * invalid or blocked link.
     */
    private IMDINode makeNode(String link, String linkName, String linkFormat, String linkUrid) {
        link = link.trim();
        if (link.length() == 0) {
            return null;
        }
        try {
            OurURL url;
            // Links starting with "notyet" are kept without resolving; IMDISpider does not follow
            // them.
            if (link.startsWith("notyet")) {
                url = new OurURL(link);
            } else {
                URI uri = new URI(link);
                if (uri.isAbsolute()) {
                    // Only the file scheme is blocked; absolute http links pass through.
                    if (blockAbsolute && "file".equalsIgnoreCase(uri.getScheme())) {
                        logger.warn("Absolute file: link blocked: " + link + " in: " + base);
                        return null;
                    }
                    url = new OurURL(link);
                } else {
                    // A relative link is resolved by URI rules. For example, base file:/a/b/c.imdi
                    // with link ../d.imdi gives file:/a/d.imdi.
                    url = new OurURL(new URI(base.toString()).resolve(uri).toString());
                }
            }
            return new IMDINode(url, linkName, linkFormat, linkUrid);
        } catch (URISyntaxException use) {
            logger.warn("Invalid link: " + link + " in: " + base);
        } catch (MalformedURLException mue) {
            logger.warn("Invalid link: " + link + " in: " + base);
        }
        return null;
    }

    public String getImdiType() {
        return imdiType;
    }

    public String getURID() {
        return urid;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public List<IMDINode> getCorpusLinks() {
        return corpusLinks;
    }

    public List<IMDINode> getMediaNodes() {
        return mediaNodes;
    }

    public List<IMDINode> getWrittenNodes() {
        return writtenNodes;
    }

    public List<IMDINode> getLexiconNodes() {
        return lexiconNodes;
    }

    public List<IMDINode> getInfoNodes() {
        return infoNodes;
    }

    public IMDINode getCatalogueLink() {
        return catalogueLink;
    }
}
