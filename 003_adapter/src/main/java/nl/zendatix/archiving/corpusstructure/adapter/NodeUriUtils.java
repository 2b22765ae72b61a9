package nl.zendatix.archiving.corpusstructure.adapter;

import java.net.URI;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.adapter.utils.AdapterUtils;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.util.OurURL;

/**
 * Resolves node URIs through the archive objects database.
 */
@Stateless
public class NodeUriUtils {

    @EJB
    private ArchiveObjectsDB aoDb;

    /**
     * @param uri a node URI node:&lt;n&gt;
     * @return the node's URL in the local file access context
     */
    public OurURL uriToOurURLFile(URI uri) throws UnknownNodeException {
        return aoDb.getObjectURL(NodeIdUtils.TONODEID(AdapterUtils.toNodeId(uri)), ArchiveAccessContext.getFileUrlContext());
    }
}
