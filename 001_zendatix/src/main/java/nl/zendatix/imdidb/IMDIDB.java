package nl.zendatix.imdidb;

import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.util.OurURL;

/**
 * The metadata tables: the contents of the IMDI session and catalogue files, per node.
 */
public interface IMDIDB {

    boolean getStatus();

    /** stores the metadata of the IMDI file at url under the node and its name path */
    boolean addIMDINode(Node node, OurURL url, String treePath) throws Exception;

    /** writes rows still buffered */
    void flush();

    /** writes buffered rows and creates the indexes */
    void finishUpdate();

    void close();

    boolean deleteIMDINode(String nodeId) throws UnknownNodeException;
}
