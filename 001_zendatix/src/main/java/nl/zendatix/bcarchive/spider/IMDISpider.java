package nl.zendatix.bcarchive.spider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Walks an IMDI tree from a start file down its corpus and catalogue links and calls
 * the handler for every corpus, session and catalogue file (each file once) and for
 * the lexicon resources of the sessions. Unreadable links and unparsable files go to
 * the handler's error callbacks.
 */
public class IMDISpider {

    private static Logger logger = LoggerFactory.getLogger(IMDISpider.class.getName());

    private IMDIContentHandler imdiCH = new IMDIContentHandler();
    private Set<String> visited = new HashSet<String>();

    /**
     * @param start         the top IMDI file
     * @param handler       the listener
     * @param blockAbsolute true refuses absolute file: links
     */
    public void run(OurURL start, IMDINodeHandler handler, boolean blockAbsolute) {
        imdiCH.setBlockAbsolute(blockAbsolute);
        visited.clear();
        visit(start, null, handler);
    }

    private void visit(OurURL file, OurURL parent, IMDINodeHandler handler) {
        if (!visited.add(file.toString())) {
            return;
        }
        try {
            imdiCH.clearLists();
            imdiCH.parse(file);
        } catch (IOException ioe) {
            logger.debug("Cannot read: " + file + ": " + ioe);
            handler.handleLinkError(file, parent);
            return;
        } catch (SAXException saxe) {
            logger.debug("Cannot parse: " + file + ": " + saxe);
            handler.handleParseError(file, parent);
            return;
        }
        String type = imdiCH.getImdiType();
        List<IMDINode> links = new ArrayList<IMDINode>(imdiCH.getCorpusLinks());
        if (imdiCH.getCatalogueLink() != null) {
            links.add(imdiCH.getCatalogueLink());
        }
        List<IMDINode> lexica = new ArrayList<IMDINode>(imdiCH.getLexiconNodes());
        boolean ok;
        if ("Corpus".equals(type)) {
            ok = handler.handleCorpus(file, parent);
            for (IMDINode link : links) {
                if (!link.getURL().toString().startsWith("notyet")) {
                    visit(link.getURL(), file, handler);
                }
            }
        } else if ("Session".equals(type)) {
            ok = handler.handleSession(file, parent);
            for (IMDINode lexicon : lexica) {
                handler.handleLexicon(lexicon.getURL(), file);
            }
        } else if ("Catalogue".equals(type)) {
            ok = handler.handleCatalogue(file, parent);
        } else {
            logger.warn("Unknown IMDI type: " + type + " of: " + file);
            ok = handler.handleParseError(file, parent);
        }
        if (!ok) {
            logger.warn("Handler failed for: " + file);
        }
    }
}
