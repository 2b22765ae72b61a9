package nl.zendatix.imdi.api;

import java.io.File;

import nl.zendatix.util.OurURL;

import org.w3c.dom.Document;

/**
 * Builds, edits and writes IMDI documents.
 */
public interface IMDIEdit {
    /**
     * Empty IMDI document for a node type: 2 corpus, 1 session, 128 catalogue.
     */
    Document createIMDIDOM(int type);

    /**
     * Sets the text of the element at a dotted path below the root, e.g. "Corpus.Name",
     * creating missing elements.
     */
    void setIMDIValue(Document doc, String path, String value);

    /**
     * Adds a link to nodeURL below the element at path, named text. nodeType is the node type
     * (mask) of the target. The link is relative to baseURL where possible and carries the
     * target's URID if the resolver of IMDILink knows it. Returns false if no link was made.
     */
    boolean createIMDILink(Document doc, OurURL baseURL, String nodeURL, String text, int nodeType, String path);

    /**
     * Writes doc to file, indented if indent is true (for new documents; a parsed document keeps
     * its own layout with false). Returns false on failure.
     */
    boolean writeDOM(Document doc, File file, boolean indent);
}
