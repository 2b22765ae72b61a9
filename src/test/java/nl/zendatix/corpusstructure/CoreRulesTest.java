/*
 * These checks cover the static node-id and PID helpers and the ArchiveAccessContext conversions
 * between URI roots and numbered access contexts, with no database involved. Node ids have the
 * form "MPI<n>#". PIDs are compared after standardizing, which strips the "hdl:" or resolver
 * prefix and ignores case. The context built from three root keys maps URIs under each root to
 * contexts 1 to 3, maps URIs under no root to 0, and rewrites file URIs to the HTTP root for
 * storage.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Node id and PID rules, and the access context conversions. */
public class CoreRulesTest {

    @Test
    public void nodeIdAndPidRules() {
        assertEquals("MPI12#", NodeIdUtils.TONODEID(12));
        assertEquals(12, NodeIdUtils.TOINT("MPI12#"));
        // A missing '#' gives -1 instead of throwing.
        assertEquals(-1, NodeIdUtils.TOINT("MPI12"));
        assertTrue(NodeIdUtils.isNodeId("MPI0#"));
        // A null value, a missing number, lower case, trailing text and a bare handle are all
        // rejected.
        for (String bad : new String[] {null, "MPI#", "mpi1#", "MPI1#x", "12345/1"}) {
            assertFalse(bad, NodeIdUtils.isNodeId(bad));
        }
        assertEquals("12345/abc", NodeIdUtils.standardizePID(" hdl:12345/abc "));
        // Both the "hdl:" form and the resolver URL reduce to "12345/abc", after trimming.
        assertEquals("12345/abc", NodeIdUtils.standardizePID("http://hdl.handle.net/12345/abc"));
        assertTrue(NodeIdUtils.arePIDsEqual("hdl:12345/ABC", "12345/abc"));
        // "1" and "10" must not match as prefixes of each other.
        assertFalse(NodeIdUtils.arePIDsEqual("hdl:12345/1", "hdl:12345/10"));
        // Two null PIDs never count as equal.
        assertFalse(NodeIdUtils.arePIDsEqual(null, null));
        assertTrue(NodeIdUtils.doesPIDPrefixMatch("hdl:12345/7", "12345"));
        // The prefix is compared as a whole segment, so 123456 does not match 12345.
        assertFalse(NodeIdUtils.doesPIDPrefixMatch("hdl:123456/7", "12345"));
        assertFalse(NodeIdUtils.doesPIDPrefixMatch("hdl:12345/7", null));
        assertEquals("MPI7#", NodeIdUtils.handleToNodeId("hdl:12345/7", "12345"));
        // A foreign prefix or a non-numeric suffix gives a result that is not a node id.
        assertFalse(NodeIdUtils.isNodeId(NodeIdUtils.handleToNodeId("hdl:99999/7", "12345")));
        assertFalse(NodeIdUtils.isNodeId(NodeIdUtils.handleToNodeId("12345/abc", "12345")));
    }

    @Test
    public void contextConversions() throws Exception {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("UNIX_ARCHIVE_ROOT", "file:/data/archive/");
        keys.put("WINDOWS_ARCHIVE_ROOT", "file://srv/share/");
        keys.put("HTTP_ARCHIVE_ROOT", "http://host/archive/");
        ArchiveAccessContext aac = new ArchiveAccessContext(keys);
        assertNull(aac.getHandlePrefix());
        assertEquals(1, ArchiveAccessContext.getFileUrlContext());
        assertEquals("http://host/archive/", aac.getRoot(3));
        assertEquals(1, aac.getAccessContextFromURI("file:///data/archive/a/b.imdi"));
        assertEquals(2, aac.getAccessContextFromURI("file://srv/share/a.imdi"));
        assertEquals(3, aac.getAccessContextFromURI("http://host/archive/a.imdi"));
        assertEquals(0, aac.getAccessContextFromURI("http://other/archive/a.imdi"));

        // The space is escaped as %20 when the string is turned into a URI.
        URI file = aac.stringToURI("file:/data/archive/a/b c.wav");
        assertEquals(new URI("http://host/archive/a/b%20c.wav"), aac.inTableContext(file));
        // The Windows share root is also rewritten to the HTTP root.
        assertEquals(new URI("http://host/archive/x.imdi"), aac.inTableContext(new URI("file://srv/share/x.imdi")));
        URI other = new URI("http://other/x.wav");
        // A URI under no known root is returned as the same instance, and null gives null.
        assertSame(other, aac.inTableContext(other));
        assertNull(aac.inTableContext(null));
        // Converting back to context 1 gives the original file URI.
        assertEquals(new URI("file:/data/archive/a/b%20c.wav"), aac.inContext(aac.inTableContext(file), 1));
    }
}
