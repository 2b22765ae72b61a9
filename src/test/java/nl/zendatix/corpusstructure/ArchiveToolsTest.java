/*
 * These tests run the database-only corpus-structure tools against a temporary archive. setUp
 * creates a temp directory and a database through TestArchive and writes eight objects with
 * CorpusStructureDBWriteImpl. Each test then runs one tool and checks its report files, console
 * output or the database rows it leaves. Some tools run in a child JVM whose working directory is
 * the temp directory, so their relative output files land there; others are called through main
 * in-process. tearDown drops the database and deletes the directory tree.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import nl.zendatix.corpusstructure.tools.RecycleNodes;
import nl.zendatix.imdidb.IMDIDBImpl;
import nl.zendatix.corpusstructure.tools.VersionArchiveSorter;
import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tools that need only the database, on a small tree written through the write API:
 * MPI0# root corpus, MPI1# sub-corpus, sessions MPI2# and MPI3# (MPI3# also linked from the root),
 * resources MPI4# (below MPI2#), MPI5# (below MPI3#), offsite MPI6#, and the dead entry MPI7#.
 */
public class ArchiveToolsTest {

    /**
     * Temp directory holding the onsite files and the tools' output files.
     */
    private File dir;
    /**
     * JDBC URL returned by TestArchive.create; the host, port and database name are parsed from it
     * below.
     */
    private String jdbc;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("core").toFile();
        // The last argument is the archive's handle prefix, the same one used in the root's
        // hdl:12345/0.
        jdbc = TestArchive.create("core", dir, "12345");
        CorpusStructureDBWriteImpl db = new CorpusStructureDBWriteImpl(jdbc, true, null, null);
        // Ids are assigned in creation order, MPI0# to MPI7#. Each path argument lists the
        // ancestor ids of one link, so "/MPI0#/MPI1#" places s1.imdi as MPI2# under MPI1#.
        node(db, "root.imdi", Node.CORPUS, "hdl:12345/0", "");
        node(db, "sub/sub.imdi", Node.CORPUS, null, "/MPI0#");
        node(db, "sub/s1.imdi", Node.SESSION, null, "/MPI0#/MPI1#");
        // The "!" entry adds a second, non-canonical link from s2 (MPI3#) straight to the root.
        node(db, "sub/s2.imdi", Node.SESSION, null, "/MPI0#/MPI1#", "!/MPI0#");
        node(db, "sub/media/a.wav", Node.MEDIA, null, "/MPI0#/MPI1#/MPI2#");
        node(db, "sub/media/b.txt", Node.WRITTEN, null, "/MPI0#/MPI1#/MPI3#", "!/MPI0#/MPI3#");
        // The offsite object, MPI6#, gets no local file and keeps its foreign PID.
        node(db, "http://elsewhere.example/c.wav", Node.MEDIA, "hdl:99999/6", "/MPI0#/MPI1#/MPI2#");
        // The leading '-' means no file is written, so MPI7# exists only in the database. It has
        // no links either.
        node(db, "-sub/media/gone.wav", Node.MEDIA, null);
        // finishUpdate closes the update; the lock test below shows other writers get
        // UpdateInProgressException while an update is open.
        db.finishUpdate();
        db.close();
    }

    /** one object: a path below dir (made as a file unless it starts with '-') or an offsite URL, with its links ('!' non-canonical) */
    private void node(CorpusStructureDBWriteImpl db, String path, int type, String pid, String... vpaths) throws Exception {
        ArchiveAccessContext aac = db.getArchiveRoots();
        URI uri = new URI(path);
        // Only paths starting with "http" count as offsite; they keep the default size of 1 and a
        // null file time.
        boolean onsite = !path.startsWith("http");
        long size = 1;
        Timestamp filetime = null;
        if (onsite) {
            // replace removes every '-' in the path; the paths here contain at most the leading
            // one.
            File f = new File(dir, path.replace("-", ""));
            if (!path.startsWith("-")) {
                f.getParentFile().mkdirs();
                // The file holds its own path text, so its size is that text's byte length, for
                // example 9 for "root.imdi".
                Files.write(f.toPath(), path.getBytes(StandardCharsets.UTF_8));
                filetime = new Timestamp(f.lastModified());
            }
            // A file that was never written has length 0 and keeps a null file time.
            size = f.length();
            // The local file URI is stored in table context, which is why the tool reports show
            // these objects under TestArchive.HTTP_ROOT.
            uri = aac.inTableContext(aac.stringToURI(f.toURI().toString()));
        }
        // The first AccessInfo argument is the read right, which a later assertion reads back as
        // "everybody".
        String id = db.newArchiveObject(null, uri, pid, new Timestamp(System.currentTimeMillis()), onsite, size, filetime,
                AccessInfo.create("everybody", "nobody"), null);
        db.setNodeData(id, type, new File(path).getName(), null, null);
        for (String vpath : vpaths) {
            // '!' is stripped from the path, and only paths without it are stored as canonical
            // links.
            db.addCorpusStructureEntry(id, vpath.replace("!", ""), !vpath.startsWith("!"));
        }
    }

    @After
    public void tearDown() throws Exception {
        TestArchive.drop(jdbc);
        // Reverse order visits children before their parents, so each directory is empty by the
        // time it is deleted.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** runs a main in a child JVM in dir, returns its output and exit code */
    private String run(String main, String... args) throws Exception {
        // The child uses the same Java home and classpath as the test, so it runs the same JDK and
        // classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "nl.zendatix.corpusstructure.tools." + main));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, and all output is read before waitFor so the child cannot
        // block on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is appended as "exit=N" so tests can check the end of the text.
        return out + "\nexit=" + p.waitFor();
    }

    private String host() {
        return TestArchive.server().replaceAll("jdbc:postgresql://|/$", "");
    }

    private String dbName() {
        // This takes the text between the last '/' and the first '?', so the URL must contain a
        // query part; without one indexOf returns -1 and substring throws.
        return jdbc.substring(jdbc.lastIndexOf('/') + 1, jdbc.indexOf('?'));
    }

    @Test
    public void aoCheck() throws Exception {
        run("AOCheck", "dbhost=" + host(), "dbname=" + dbName(), "dbuser=postgres");
        String summary = new String(Files.readAllBytes(new File(dir, "aocheck.summary").toPath()));
        // Summary lines end in "\n\r". The six onsite objects, one offsite and one dangling add up
        // to the eight objects written in setUp.
        assertEquals("onsite = 6\n\roffsite = 1\n\rorphan = 0\n\rdeadlink = 0\n\rdangling = 1\n\r", summary);
        String output = new String(Files.readAllBytes(new File(dir, "aocheck.output").toPath()));
        // The dangling object MPI7# has no PID, no link and no file on disk.
        assertTrue(output, output.contains("DANGLING,pid=false,onsite=true,linked=false,ondisc=false,7,"
                + TestArchive.HTTP_ROOT + "sub/media/gone.wav"));
        assertTrue(output, output.contains("OFFSITE,pid=true,onsite=false,6,http://elsewhere.example/c.wav"));
    }

    @Test
    public void consistencyCheck() throws Exception {
        String out = run("ConsistencyCheck", jdbc, "-user", "postgres");
        assertTrue(out, out.endsWith("exit=0"));
        assertTrue(out, out.contains("Checking 8 nodes"));
        // The expected text contains two spaces after the colon.
        assertTrue(out, out.contains("AO: Normal URI but inaccessible:  " + TestArchive.HTTP_ROOT + "sub/media/gone.wav MPI7#"));
        // This line is expected because MPI3# is linked both from MPI1# and from the root.
        assertTrue(out, out.contains("CS: Local node has several direct parents: "));
        assertTrue(out, out.contains("CS: Bad parents which are good children: None."));
        assertFalse(out, out.contains("XX: Exception"));
    }

    @Test
    public void archiveHealthChecker() throws Exception {
        // host() returns "host:port", so h[0] is the host and h[1] the port.
        String[] h = host().split(":");
        String out = run("health.ArchiveHealthChecker", "-dbhost=" + h[0], "-dbport=" + h[1], "-dbname=" + dbName(), "-dbuser=postgres");
        // The two objects with a PID are the root and the offsite MPI6#.
        assertTrue(out, out.contains("hasNoPidCount = 6, hasPidCount = 2"));
        assertTrue(out, out.contains("offsiteNoPidCount = 0, offsitePidCount = 1"));
        assertTrue(out, out.contains("Results for OLAC (/MPI0#/MPI465262#/MPI1828429#):"));
        // Leaving out dbname must produce the parameter error in the output.
        out = run("health.ArchiveHealthChecker", "-dbhost=" + h[0], "-dbuser=postgres");
        assertTrue(out, out.contains("Invalid parameter(s) supplied") && out.contains("dbname is required"));
    }

    @Test
    public void versionArchiveSorter() throws Exception {
        File media = new File(dir, "sub/media");
        // Both files get a March 2021 modification time, which puts them into the "2021-03"
        // folder. Each moved file is named "v" plus its node number plus "__.", so a.wav (MPI4#)
        // becomes v4__.a.wav.
        Calendar march = new GregorianCalendar(2021, Calendar.MARCH, 15);
        new File(media, "a.wav").setLastModified(march.getTimeInMillis());
        new File(media, "b.txt").setLastModified(march.getTimeInMillis());
        VersionArchiveSorter.main(new String[] {media.getPath(), jdbc, "postgres", "-"});
        assertTrue(new File(media, "2021-03/v4__.a.wav").isFile());
        assertFalse(new File(media, "a.wav").exists());
        try (ArchiveObjectsDBImpl db = new ArchiveObjectsDBImpl(jdbc, null, null)) {
            // The database URI follows the move and stays in the HTTP context.
            assertEquals(TestArchive.HTTP_ROOT + "sub/media/2021-03/v4__.a.wav", db.getObjectURI("MPI4#").toString());
            assertEquals(TestArchive.HTTP_ROOT + "sub/media/2021-03/v5__.b.txt", db.getObjectURI("MPI5#").toString());
            // The moved file keeps its modification time.
            assertEquals(march.getTimeInMillis(), new File(media, "2021-03/v5__.b.txt").lastModified());
        }
    }

    @Test
    public void recycleNodes() throws Exception {
        File fresh = new File(dir, "sub/media/new.wav");
        // new.wav exists on disk but has no database record yet.
        Files.write(fresh.toPath(), new byte[] {1, 2});
        OurURL freshUrl = new OurURL(fresh.toURI().toURL());
        // Run with the credentials "sim", the tool leaves the new file unregistered.
        RecycleNodes.main(new String[] {jdbc, "sim", "sim", new File(dir, "sub").getPath()});
        try (ArchiveObjectsDBImpl db = new ArchiveObjectsDBImpl(jdbc, null, null)) {
            assertNull(db.getObjectId(freshUrl));
        }
        // Run as postgres, the tool reuses the dangling id MPI7# for the new file, sets its read
        // right to "cleared" and its file time to epoch 0, and leaves a.wav as MPI4#.
        RecycleNodes.main(new String[] {jdbc, "postgres", "-", new File(dir, "sub").getPath()});
        try (ArchiveObjectsDBImpl db = new ArchiveObjectsDBImpl(jdbc, null, null)) {
            assertEquals("MPI7#", db.getObjectId(freshUrl));
            assertEquals("cleared", db.getObjectAccessInfo("MPI7#").getReadRights());
            assertEquals(new Timestamp(0), db.getObjectFileTime("MPI7#"));
            assertEquals("MPI4#", db.getObjectId(new OurURL(new File(dir, "sub/media/a.wav").toURI().toURL())));
        }
    }

    /** the lock that makes Mover report an update in progress, and the filters of getNewArchiveObjectsSince */
    @Test
    public void updateLockAndNewObjectFilters() throws Exception {
        CorpusStructureDBWriteImpl crawl = new CorpusStructureDBWriteImpl(jdbc, false, null, null);
        ArchiveObjectsDBWriteImpl mover = new ArchiveObjectsDBWriteImpl(jdbc, false, null, null);
        URI target = new URI(TestArchive.HTTP_ROOT + "moved.wav");
        // Changing rights through the crawl writer opens an update, so a move from the second
        // writer fails until finishUpdate.
        crawl.replaceDescendantAccessRights("MPI1#", null, "nobody", 4);
        try {
            mover.moveArchiveObject("MPI4#", target);
            fail("no UpdateInProgressException");
        } catch (UpdateInProgressException e) {
            // expected
        }
        // The writer that holds the update can still move objects itself.
        assertTrue(crawl.moveArchiveObject("MPI5#", new URI(TestArchive.HTTP_ROOT + "b2.txt")));
        // Only descendants of MPI1# get the new read right; the root keeps "everybody".
        assertEquals("nobody", crawl.getObjectAccessInfo("MPI5#").getReadRights());
        assertEquals("everybody", crawl.getObjectAccessInfo("MPI0#").getReadRights());
        crawl.finishUpdate();
        assertTrue(mover.moveArchiveObject("MPI4#", target));
        // MPI4# already occupies the target, so a second move to it returns false.
        assertFalse(mover.moveArchiveObject("MPI3#", target));

        // This call leaves out the offsite MPI6#, while the epoch query with every flag false
        // returns all eight objects.
        assertEquals(Arrays.asList("MPI0#", "MPI1#", "MPI2#", "MPI3#", "MPI4#", "MPI5#", "MPI7#"),
                Arrays.asList(mover.getNewArchiveObjectsSince(null, true, false, false)));
        assertEquals(8, mover.getNewArchiveObjectsSince(Timestamp.valueOf("1970-01-01 00:00:00"), false, false, false).length);
        // This flag combination returns six URI strings; the fifth is the new location MPI4# was
        // moved to.
        String[] withFileTime = mover.getNewArchiveObjectsSince(new Timestamp(1000), false, true, true);
        assertEquals(6, withFileTime.length);
        assertEquals(target.toString(), withFileTime[4]);
        // A start time in the future matches nothing.
        assertEquals(0, mover.getNewArchiveObjectsSince(new Timestamp(System.currentTimeMillis() + 60000), false, false, false).length);
        crawl.close();
        mover.close();
    }

    /** the session metadata rows the crawler stores (step 5), replaced on a second crawl, removed by RecycleNodes */
    @Test
    public void imdiMetadata() throws Exception {
        File session = new File(dir, "sub/s1.imdi");
        // The session names one media file with a handle, which yields one element row and one
        // attribute row.
        Files.write(session.toPath(), ("<METATRANSCRIPT Type=\"SESSION\" xmlns=\"http://www.mpi.nl/IMDI/Schema/IMDI\">"
                + "<Session><Name>s1</Name><Resources><MediaFile><ResourceLink ArchiveHandle=\"hdl:12345/4\">media/a.wav"
                + "</ResourceLink></MediaFile></Resources></Session></METATRANSCRIPT>").getBytes(StandardCharsets.UTF_8));
        String treePath;
        Node node;
        try (CorpusStructureDBImpl cs = new CorpusStructureDBImpl(jdbc)) {
            node = cs.getNode("MPI2#");
            // translateToNamePath gives MPI2#'s name path, and this path keys the metadata rows.
            treePath = cs.translateToNamePath(new String[] {"MPI2#"})[0];
        }
        assertEquals("/root.imdi/sub.imdi/s1.imdi", treePath);
        IMDIDBImpl imdidb = new IMDIDBImpl(jdbc, false, null, null);
        // Adding the same node twice must replace the stored rows, not duplicate them; the query
        // below expects exactly four rows.
        for (int i = 0; i < 2; i++) {
            imdidb.addIMDINode(node, new OurURL(session.toURI().toURL()), treePath);
            imdidb.flush();
        }
        imdidb.finishUpdate();
        DBConnection con = new DBConnection(jdbc, null, null, "test");
        // nodeid 2 is the numeric part of MPI2#.
        java.sql.PreparedStatement ps = con.getConnection().prepareStatement(
                "SELECT path || '=' || value FROM imdimetadata WHERE nodeid = 2 AND treepath = ? ORDER BY path");
        ps.setString(1, treePath);
        List<String> rows = new ArrayList<String>();
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        // Element paths are joined with '.', attributes follow '@', and the root element's name
        // appears only in its own attribute row.
        assertEquals(Arrays.asList("METATRANSCRIPT@Type=SESSION", "Session.Name=s1", "Session.Resources.MediaFile.ResourceLink=media/a.wav",
                "Session.Resources.MediaFile.ResourceLink@ArchiveHandle=hdl:12345/4"), rows);
        // The first delete removes the rows and returns true; the second finds none and returns
        // false.
        assertTrue(imdidb.deleteIMDINode("MPI2#"));
        assertFalse(imdidb.deleteIMDINode("MPI2#"));
        imdidb.close();
        con.close();
    }
}
