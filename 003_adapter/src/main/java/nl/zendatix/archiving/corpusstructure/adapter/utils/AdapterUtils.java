package nl.zendatix.archiving.corpusstructure.adapter.utils;

import java.net.URI;

/**
 * Conversions of the node URIs the adapters are called with.
 */
public class AdapterUtils {

    /**
     * @param nodeid a node URI node:&lt;n&gt;, naming node MPI&lt;n&gt;#
     * @return the node number n
     */
    public static Integer toNodeId(URI nodeid) {
        return Integer.valueOf(nodeid.getSchemeSpecificPart());
    }
}
