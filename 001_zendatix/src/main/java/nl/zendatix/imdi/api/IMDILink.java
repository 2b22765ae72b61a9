package nl.zendatix.imdi.api;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links of IMDI files: the process-wide resolver that turns URIDs into URLs and back, and the
 * conversion between link texts and absolute URLs.
 */
public class IMDILink {
    private static Logger logger = LoggerFactory.getLogger(IMDILink.class.getName());
    private static ArchiveObjectsDB resolver = null;
    private static int resolverContext = 0;
    /** true: the database keys objects by node id; false: by the handle itself */
    private static boolean resolverUsesNodeIds = true;

    /**
     * Selects the archive objects database that resolves URIDs, giving URLs in the given access
     * context. nodeIds is true for a corpusstructure database, whose objects are node ids found
     * through their PID, and false for a handle store, whose objects are the handles.
     */
    public static synchronized void setResolver(ArchiveObjectsDB aodb, int context, boolean nodeIds) {
        resolver = aodb;
        resolverContext = context;
        resolverUsesNodeIds = nodeIds;
    }

    /**
     * Current URL of the object with the given URID, or null if the resolver does not know it.
     */
    public static synchronized OurURL getURL(String urid) {
        if (resolver == null || urid == null || urid.length() == 0) {
            return null;
        }
        try {
            String id = NodeIdUtils.standardizePID(urid);
            if (resolverUsesNodeIds) {
                id = resolver.getObjectForPID(urid);
                if (! NodeIdUtils.isNodeId(id)) {
                    logger.warn("URID not known to the resolver: " + urid);
                    return null;
                }
            }
            return resolver.getObjectURL(id, resolverContext);
        } catch (RuntimeException re) {
            logger.warn("Cannot resolve URID: " + urid + " error: " + re);
            return null;
        }
    }

    /**
     * URID of the object at the given URL, or null if the resolver knows none.
     */
    public static synchronized String getURID(OurURL url) {
        if (resolver == null || url == null) {
            return null;
        }
        try {
            String id = resolver.getObjectId(url);
            if (id == null) {
                return null;
            }
            if (resolverUsesNodeIds) {
                return resolver.getObjectPID(id);
            }
            return "hdl:" + id;
        } catch (RuntimeException re) {
            logger.warn("Cannot find URID of: " + url + " error: " + re);
            return null;
        }
    }

    /**
     * Absolute URL of a link text found in the IMDI file at base, or null if it is not a URL.
     */
    public static OurURL toURL(OurURL base, String link) {
        try {
            if (link.startsWith("notyet")) {
                return new OurURL(link);
            }
            return new OurURL(new URL(new URL(base.toString()), link));
        } catch (java.net.MalformedURLException mue) {
            logger.warn("Bad link: " + link + " in: " + base + " error: " + mue);
            return null;
        }
    }

    /**
     * Link text for target as seen from the IMDI file at base: a relative path when relative is
     * true and both are local files, else the absolute URL.
     */
    public static String toLink(OurURL base, OurURL target, boolean relative) {
        Path from = pathOf(base);
        Path to = pathOf(target);
        if (! relative || from == null || to == null) {
            return target.toString();
        }
        String rel = from.getParent().relativize(to).toString().replace(File.separatorChar, '/');
        try {
            return new URI(null, null, rel, null).getRawPath();
        } catch (java.net.URISyntaxException use) {
            return rel;
        }
    }

    /**
     * Normalized local path of a file: URL, or null for other URLs.
     */
    public static Path pathOf(OurURL url) {
        if (url == null || ! "file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(new URI(url.toString().replaceFirst("^file:/+", "file:/"))).toPath().normalize();
        } catch (Exception e) {
            return new File(url.getFile()).toPath().normalize();
        }
    }
}
