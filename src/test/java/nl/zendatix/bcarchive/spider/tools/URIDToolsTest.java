/*
 * Runs the URIDRestore and URIDDBReset command-line tools against throwaway archives and reads
 * object URIs back through a fresh ArchiveObjectsDBWriteImpl each time. args builds the tool
 * arguments: the root file as a file: URL with an optional single: or simulate: marker before the
 * path, then the JDBC URL, postgres and -.
 */
package nl.zendatix.bcarchive.spider.tools;

import static org.junit.Assert.*;

import java.net.URI;
import java.sql.Timestamp;

import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWriteImpl;
import nl.zendatix.corpusstructure.tools.CrawledArchive;

import org.junit.Test;

public class URIDToolsTest {

    private static final String ARCHIVE = "http://localhost/archive/";

    /**
     * Opens and closes its own database handle for each lookup; returns null when the id has no
     * object.
     */
    private static String uri(CrawledArchive a, String id) {
        try (ArchiveObjectsDBWrite db = new ArchiveObjectsDBWriteImpl(a.jdbcUrl, false, null, null)) {
            URI u = db.getObjectURI(id);
            return u == null ? null : u.toString();
        }
    }

    private static String[] args(CrawledArchive a, String form) {
        return new String[]{"file:" + form + a.folder.getAbsolutePath() + "/root.imdi", a.jdbcUrl, "postgres", "-"};
    }

    @Test
    public void restoreAddsUnknownURLsOnly() throws Exception {
        try (CrawledArchive a = new CrawledArchive("crawlerrestore", false)) {
            try (ArchiveObjectsDBWrite db = new ArchiveObjectsDBWriteImpl(a.jdbcUrl, false, null, null)) {
                // Registers MPI7# at sub.imdi's HTTP URL first, so the restore finds that URL
                // already known.
                db.newArchiveObject("MPI7#", new URI(ARCHIVE + "sub/sub.imdi"), null, new Timestamp(0), true, 1, null, null, null);
            }
            URIDRestore.main(args(a, "single:"));
            // With the URL known, the restore must leave MPI50# absent and MPI7# untouched.
            assertNull("known URL stays", uri(a, "MPI50#"));
            assertEquals(ARCHIVE + "sub/sub.imdi", uri(a, "MPI7#"));
            try (ArchiveObjectsDBWrite db = new ArchiveObjectsDBWriteImpl(a.jdbcUrl, false, null, null)) {
                db.deleteArchiveObject("MPI7#");
            }
            // After MPI7# is deleted, a single: run restores sub.imdi as MPI50# but not its
            // children.
            URIDRestore.main(args(a, "single:"));
            assertEquals(ARCHIVE + "sub/sub.imdi", uri(a, "MPI50#"));
            assertNull("not recursive", uri(a, "MPI60#"));
            // Without single: the run recurses and adds s2.imdi, yet MPI1# stays absent, labelled
            // a foreign prefix.
            URIDRestore.main(args(a, ""));
            assertEquals(ARCHIVE + "sub/s2.imdi", uri(a, "MPI60#"));
            assertNull("foreign prefix", uri(a, "MPI1#"));
        }
    }

    @Test
    public void resetMovesDatabaseURLsBackToTheFiles() throws Exception {
        try (CrawledArchive a = new CrawledArchive("crawlerreset", true)) {
            try (ArchiveObjectsDBWrite db = new ArchiveObjectsDBWriteImpl(a.jdbcUrl, false, null, null)) {
                db.moveArchiveObject("MPI50#", new URI(ARCHIVE + "old/sub.imdi"));
                db.moveArchiveObject("MPI60#", new URI(ARCHIVE + "old/s2.imdi"));
            }
            // A simulate: run must change nothing; single: resets only MPI50#, and a plain run
            // also resets MPI60#.
            URIDDBReset.main(args(a, "simulate:"));
            assertEquals(ARCHIVE + "old/sub.imdi", uri(a, "MPI50#"));
            assertEquals(ARCHIVE + "old/s2.imdi", uri(a, "MPI60#"));
            URIDDBReset.main(args(a, "single:"));
            assertEquals(ARCHIVE + "sub/sub.imdi", uri(a, "MPI50#"));
            assertEquals(ARCHIVE + "old/s2.imdi", uri(a, "MPI60#"));
            URIDDBReset.main(args(a, ""));
            assertEquals(ARCHIVE + "sub/s2.imdi", uri(a, "MPI60#"));
        }
    }
}
