/*
 * Crawls a small test archive, records two version relations through the versioning API, and runs
 * VersioningManager.main with the JDBC URL and an output folder. It then parses the two IMDI
 * corpus files main writes and checks their links, both as parsed URL and URID pairs and as raw
 * text.
 */
package nl.zendatix.versioning.manager.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.corpusstructure.ArchiveObjectsDBImpl;
import nl.zendatix.corpusstructure.tools.CrawledArchive;
import nl.zendatix.util.OurURL;
import nl.zendatix.versioning.manager.VersioningAPIImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersioningManagerTest {

    @Rule
    public TemporaryFolder out = new TemporaryFolder();

    /** parses a written list, returns its corpus links as "url urid" */
    private Set<String> links(String name) throws Exception {
        IMDIContentHandler ch = new IMDIContentHandler();
        ch.parse(new OurURL(new File(out.getRoot(), name).toURI().toURL()));
        // Each list is written as an IMDI document of type Corpus.
        assertEquals("Corpus", ch.getImdiType());
        Set<String> links = new HashSet<String>();
        for (IMDINode n : ch.getCorpusLinks()) {
            links.add(n.getURL() + " " + n.getURID());
        }
        return links;
    }

    @Test
    public void writesVersionListsAsIMDI() throws Exception {
        try (CrawledArchive a = new CrawledArchive("imdiwrite", true)) {
            String s1, pid;
            try (ArchiveObjectsDBImpl ao = new ArchiveObjectsDBImpl(a.jdbcUrl, null, null)) {
                s1 = ao.getObjectId(a.url("sub/s1.imdi"));
                // The PID is read before versioning, to compare against the URID in the retired
                // list.
                pid = ao.getObjectPID(s1);
            }
            try (VersioningAPIImpl v = new VersioningAPIImpl(a.jdbcUrl)) {
                assertTrue(v.addNewVersionOf("MPI999#", s1) && v.addNewVersionOf(s1, "MPI60#"));
            }
            VersioningManager.main(new String[] {a.jdbcUrl, out.getRoot().getPath()});

            Set<String> retired = links("retired-versions.imdi");
            assertEquals(2, retired.size());
            assertTrue(retired.toString(), retired.contains(a.url("sub/s1.imdi") + " " + pid));
            assertTrue(retired.toString(), retired.contains("notyet://nullurl/MPI999# null"));
            // The only relation link points at sub/s2.imdi with a handle beginning hdl:12345/.
            assertEquals(1, links("version-relations.imdi").size());
            assertTrue(links("version-relations.imdi").iterator().next().startsWith(a.url("sub/s2.imdi") + " hdl:12345/"));
            String text = new String(Files.readAllBytes(new File(out.getRoot(), "retired-versions.imdi").toPath()), "UTF-8");
            // In the file text the link is written relative to the output folder, as ../<archive
            // folder>/sub/s1.imdi.
            assertTrue(text, text.contains(">../" + a.folder.getName() + "/sub/s1.imdi<"));
        }
    }
}
