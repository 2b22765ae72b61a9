/*
 * Builds and edits IMDI documents as W3C DOM trees and writes them to file. createIMDIDOM makes a
 * METATRANSCRIPT skeleton, which setIMDIValue and createIMDILink fill through the dotted-path
 * lookup in element. That lookup creates missing elements on the way. Link text and ArchiveHandle
 * come from IMDILink and its resolver. createIMDIDOM, createIMDILink and writeDOM log failures and
 * return null or false instead of throwing.
 */
package nl.zendatix.imdi.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * IMDIEdit on plain W3C DOM documents.
 */
public class IMDIDom implements IMDIEdit {
    private static Logger logger = LoggerFactory.getLogger(IMDIDom.class.getName());

    @Override
    public Document createIMDIDOM(int type) {
        String kind;
        // The kind names the body element and, upper-cased, the root's Type attribute, e.g. 1
        // gives Type SESSION and a Session body.
        if (type == 2) {
            kind = "Corpus";
        } else if (type == 1) {
            kind = "Session";
        } else if (type == 128) {
            kind = "Catalogue";
        } else {
            logger.error("createIMDIDOM: no IMDI file for node type: " + type);
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("METATRANSCRIPT");
            root.setAttribute("Type", kind.toUpperCase());
            // Date is today's date as year-month-day in the default time zone.
            root.setAttribute("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            doc.appendChild(root);
            Element body = (Element) root.appendChild(doc.createElement(kind));
            // Name and Title start empty so later paths such as Corpus.Name find them instead of
            // appending new ones.
            body.appendChild(doc.createElement("Name"));
            body.appendChild(doc.createElement("Title"));
            return doc;
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            logger.error("createIMDIDOM: " + pce);
            return null;
        }
    }

    @Override
    public void setIMDIValue(Document doc, String path, String value) {
        // setTextContent replaces all children of the found element with one text node.
        element(doc, path).setTextContent(value);
    }

    @Override
    public boolean createIMDILink(Document doc, OurURL baseURL, String nodeURL, String text, int nodeType, String path) {
        String linkName;
        if (nodeType == 128) {
            linkName = "CatalogueLink";
        } else if ((nodeType & 3) != 0) {
            linkName = "CorpusLink";
        } else {
            logger.error("createIMDILink: no link for node type: " + nodeType + " to: " + nodeURL);
            return false;
        }
        OurURL target = IMDILink.toURL(baseURL, nodeURL);
        if (target == null) {
            return false;
        }
        Element link = doc.createElement(linkName);
        link.setAttribute("Name", text);
        // notyet links get no ArchiveHandle; other links carry one only if IMDILink's resolver
        // knows the target.
        String urid = nodeURL.startsWith("notyet") ? null : IMDILink.getURID(target);
        if (urid != null) {
            link.setAttribute("ArchiveHandle", urid);
        }
        // A file target seen from a file base becomes a relative path; other URLs stay absolute.
        link.setTextContent(IMDILink.toLink(baseURL, target, true));
        element(doc, path).appendChild(link);
        return true;
    }

    @Override
    public boolean writeDOM(Document doc, File file, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The transformer's declaration is omitted and written by hand so the declared
            // encoding matches the UTF-8 writer.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                t.transform(new DOMSource(doc), new StreamResult(w));
                w.write("\n");
            }
            return true;
        } catch (Exception e) {
            logger.error("writeDOM: cannot write: " + file + " error: " + e);
            return false;
        }
    }

    /**
     * The element at a dotted path below the root, created where missing.
     */
    private Element element(Document doc, String path) {
        Element current = doc.getDocumentElement();
        for (String name : path.split("\\.")) {
            Element next = null;
            // Only the first child element with the name is followed, so with repeated elements
            // such as several CorpusLink a path always reaches the first.
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                next = (Element) current.appendChild(doc.createElement(name));
            }
            current = next;
        }
        return current;
    }
}
