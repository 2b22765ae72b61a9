package nl.zendatix.bcarchive.spider;

import nl.zendatix.util.OurURL;

/**
 * Callbacks that the IMDISpider calls for each file of an IMDI tree.
 * Each returns true on success and false on failure; the parent may be null.
 */
public interface IMDINodeHandler {

    public boolean handleCorpus(OurURL imdifile, OurURL parent);

    public boolean handleSession(OurURL imdifile, OurURL corpus);

    public boolean handleCatalogue(OurURL imdifile, OurURL parent);

    public boolean handleLexicon(OurURL imdifile, OurURL parent);

    /**
     * Called for a link whose target cannot be read.
     */
    public boolean handleLinkError(OurURL file, OurURL parent);

    /**
     * Called for an IMDI file that cannot be parsed.
     */
    public boolean handleParseError(OurURL file, OurURL parent);
}
