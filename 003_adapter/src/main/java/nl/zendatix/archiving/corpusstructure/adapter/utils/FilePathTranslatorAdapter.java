package nl.zendatix.archiving.corpusstructure.adapter.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.MalformedURLException;

import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.util.OurURL;

/**
 * Translates archive URLs to the local files behind them with the archive roots of an
 * archive objects database.
 */
public class FilePathTranslatorAdapter {

    private ArchiveObjectsDB ao;

    public FilePathTranslatorAdapter(ArchiveObjectsDB ao) {
        this.ao = ao;
    }

    /**
     * The local file: URL of a URL in one of our access contexts (e.g. our HTTP root);
     * other URLs are returned unchanged.
     */
    public OurURL toLocalURL(OurURL url) {
        ArchiveAccessContext aac = ao.getArchiveRoots();
        try {
            URI local = aac.inContext(aac.stringToURI(url.toString()), ArchiveAccessContext.getFileUrlContext());
            return local.toString().equals(url.toString()) ? url : new OurURL(local.toString());
        } catch (URISyntaxException use) {
            return url;
        } catch (MalformedURLException mue) {
            return url;
        }
    }
}
