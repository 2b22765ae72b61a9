/*
 * Tests ArchiveMover by running it in a child JVM against an archive crawled afresh for each test
 * and dropped afterwards. Arguments to move are given relative to the archive folder and made
 * absolute. Results are checked through the files themselves, through id, which reads node ids
 * back from the database, and through links, which parses an IMDI file and asserts that every link
 * target exists. One test moves a media file, a session and a whole directory and checks that ids
 * stay and links are rewritten; the other checks the exit codes for an unregistered file and a
 * write-protected IMDI.
 */
package nl.zendatix.corpusstructure.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zendatix.bcarchive.spider.IMDIContentHandler;
import nl.zendatix.bcarchive.spider.IMDINode;
import nl.zendatix.corpusstructure.ArchiveObjectsDBImpl;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveMoverTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    /**
     * Rebuilt before each test because moves change both the files and the database.
     */
    private CrawledArchive a;

    @Before
    public void crawl() throws Exception {
        a = new CrawledArchive("imdiwrite", true);
    }

    @After
    public void drop() throws Exception {
        // Runs even when a test fails, so each test's database and folder are always removed.
        a.close();
    }

    /** runs ArchiveMover in a child JVM (it calls System.exit) in a scratch directory; paths are archive-relative, the last one the target */
    private int move(String... args) throws Exception {
        // The connection part is -csdb, the jdbc URL, the user and "-"; the remaining arguments
        // follow.
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), ArchiveMover.class.getName(), "-csdb", a.jdbcUrl, System.getenv().getOrDefault("PGUSER", "postgres"), "-"));
        for (String arg : args) {
            // Options pass unchanged, and anything else becomes a path in the archive folder:
            // "sub/s2.wav" becomes <folder>/sub/s2.wav.
            cmd.add(arg.startsWith("-") ? arg : new File(a.folder, arg).getPath());
        }
        return new ProcessBuilder(cmd).directory(work.getRoot()).inheritIO().start().waitFor();
    }

    private File file(String path) {
        return new File(a.folder, path);
    }

    private String id(String path) throws Exception {
        // No user or password is passed because jdbcUrl already carries the user.
        try (ArchiveObjectsDBImpl ao = new ArchiveObjectsDBImpl(a.jdbcUrl, null, null)) {
            return ao.getObjectId(a.url(path));
        }
    }

    /** parses an IMDI file, checks that every link leads to an existing file, returns the links' texts and URIDs */
    private String links(String path) throws Exception {
        IMDIContentHandler ch = new IMDIContentHandler();
        ch.parse(a.url(path));
        List<IMDINode> all = new ArrayList<IMDINode>(ch.getCorpusLinks());
        all.addAll(ch.getMediaNodes());
        all.addAll(ch.getWrittenNodes());
        all.addAll(ch.getInfoNodes());
        for (IMDINode n : all) {
            // For a file: URL, getFile gives the path, so a link still pointing at a file's old
            // location fails here.
            assertTrue(n.getURL() + " in " + path, new File(n.getURL().getFile()).isFile());
        }
        // Runs of whitespace collapse to one space so that contains and matches can look across
        // line breaks.
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8").replaceAll("\\s+", " ");
    }

    @Test
    public void movesMediaSessionAndDirectoryWithTheirLinks() throws Exception {
        // a URID the database does not know: kept as it is, and its link is left alone
        String cat = new String(Files.readAllBytes(file("root.imdi").toPath()), "UTF-8");
        // Gives the catalogue link handle hdl:12345/777, which the database does not hold.
        Files.write(file("root.imdi").toPath(), cat.replace("<CatalogueLink>", "<CatalogueLink ArchiveHandle=\"hdl:12345/777\">").getBytes("UTF-8"));
        // Raw bytes of root.imdi, compared after the simulated move to prove nothing was written.
        byte[] root = Files.readAllBytes(file("root.imdi").toPath());
        assertTrue(file("media").mkdir() && file("sessions").mkdir() && file("moved").mkdir());

        // -simulate exits 0 but leaves the file, root.imdi and the node id MPI60# unchanged.
        assertEquals(0, move("-simulate", "sub/s2.imdi", "sessions"));
        assertTrue(file("sub/s2.imdi").exists());
        assertFalse(file("sessions/s2.imdi").exists());
        assertArrayEquals(root, Files.readAllBytes(file("root.imdi").toPath()));
        assertEquals("MPI60#", id("sub/s2.imdi"));

        // Read before the move so the id can be compared after it.
        String wav = id("sub/s2.wav");
        assertEquals(0, move("sub/s2.wav", "media"));
        assertTrue(file("media/s2.wav").exists() && !file("sub/s2.wav").exists());
        assertEquals(wav, id("media/s2.wav"));
        // The link in s2.imdi becomes the relative path ../media/s2.wav and keeps a 12345 handle.
        assertTrue(links("sub/s2.imdi").matches(".*<ResourceLink ArchiveHandle=\"hdl:12345/\\d+\">../media/s2.wav<.*"));

        // s2.imdi is linked from both root.imdi and sub.imdi, so both are rewritten; its own
        // sibling links become ../sub/s2.txt.
        assertEquals(0, move("sub/s2.imdi", "sessions"));
        assertEquals("MPI60#", id("sessions/s2.imdi"));
        String r = links("root.imdi");
        assertTrue(r, r.contains("<CorpusLink ArchiveHandle=\"hdl:12345/50\" Name=\"sub\">sub/sub.imdi<"));
        assertTrue(r, r.contains(">sessions/s2.imdi<") && r.contains("<CatalogueLink ArchiveHandle=\"hdl:12345/777\">catalogue.imdi<"));
        assertTrue(links("sub/sub.imdi").contains(">../sessions/s2.imdi<"));
        assertTrue(links("sessions/s2.imdi").contains(">../sub/s2.txt<"));

        // Moving the directory into "moved" gives moved/sub, and links into it from outside files
        // are rewritten too.
        assertEquals(0, move("sub", "moved"));
        assertFalse(file("sub/s1.imdi").exists());
        assertTrue(links("root.imdi").contains(">moved/sub/sub.imdi<"));
        assertTrue(links("sessions/s2.imdi").contains(">../moved/sub/s2.txt<"));
        String s1 = links("moved/sub/s1.imdi");
        // A handle with prefix 99999 is kept as it was, while s1.txt carries a 12345 handle.
        assertTrue(s1, s1.contains("<ResourceLink ArchiveHandle=\"hdl:99999/1\">s1.wav<"));
        assertTrue(s1, s1.matches(".*<ResourceLink ArchiveHandle=\"hdl:12345/\\d+\">s1.txt<.*"));
    }

    @Test
    public void stopsOnUnknownFileAndWriteProtectedIMDI() throws Exception {
        assertTrue(file("media").mkdir() && file("sub/new.wav").createNewFile());
        // new.wav is not in the database: exit code 6, and nothing is moved.
        assertEquals(6, move("sub/new.wav", "media"));
        assertTrue(file("sub/new.wav").exists());
        // -ignoreunmanagederror lets the same move go through.
        assertEquals(0, move("-ignoreunmanagederror", "sub/new.wav", "media"));
        assertTrue(file("media/new.wav").exists());

        File s2 = file("sub/s2.imdi");
        // setWritable(false) may not stop a process that ignores file permissions, such as one
        // running as root.
        s2.setWritable(false);
        // chattr +i is tried only if the file is still writable, and the flag is recorded so it
        // can be removed.
        boolean immutable = s2.canWrite() && new ProcessBuilder("chattr", "+i", s2.getPath()).start().waitFor() == 0;
        try {
            Assume.assumeFalse("cannot write-protect a file here", s2.canWrite());
            // Moving s2.wav needs s2.imdi rewritten; since that file cannot be written, the exit
            // code is 5 and the wav stays.
            assertEquals(5, move("sub/s2.wav", "media"));
            assertTrue(file("sub/s2.wav").exists());
        } finally {
            // Clears the immutable flag so that close can delete the folder.
            if (immutable) {
                new ProcessBuilder("chattr", "-i", s2.getPath()).start().waitFor();
            }
        }
    }
}
