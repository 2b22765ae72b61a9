/*
 * These tests run the Handle System tools against two temporary databases. One is an archive with
 * prefix 11142 holding five objects. The other is an SQL handle store, loaded from the
 * handlestore.sql resource and registered for 11142, which config.dct in hsDir points to. Tools
 * run either in a child JVM, which returns stdout, stderr and the exit code, or through main
 * in-process. Transactions the tools log are read back from data/txns/txn_queue, with one entry
 * per line. tearDown drops both databases and deletes the temp tree.
 */
package nl.zendatix.corpusstructure;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nl.zendatix.corpusstructure.tools.HandleTransactionTickler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Handle System jobs on an archive (prefix 11142) and an SQL handle store homed to 11142:
 * a.wav 11142/0, f.wav 11142/5, b.wav foreign 99999/1, c.wav 11142/2@x, d.wav without PID.
 */
public class HandleStoreTest {

    /**
     * Every archive object's URI is built on this root.
     */
    private static final String ROOT = TestArchive.HTTP_ROOT;
    private File dir, hsDir, dataDir;
    private String jdbc, hsJdbc;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("handle").toFile();
        hsDir = new File(dir, "hs");
        dataDir = new File(hsDir, "data");
        dataDir.mkdirs();
        jdbc = TestArchive.create("handle", dir, "11142");
        // The handle store database is created without a handle prefix.
        hsJdbc = TestArchive.create("handle_hs", dir, null);
        try (Connection c = DriverManager.getConnection(hsJdbc); Statement s = c.createStatement();
                InputStream in = getClass().getResourceAsStream("/handlestore.sql")) {
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // This row in nas registers the store for the prefix 11142, stored as UTF-8 bytes.
            s.execute("INSERT INTO nas VALUES (convert_to('0.NA/11142', 'UTF8'))");
        }
        // The server config in hsDir points storage at the handle store database and leaves it
        // writable.
        Files.write(new File(hsDir, "config.dct").toPath(), ("{ \"server_config\" = { \"storage_type\" = \"sql\""
                + " \"sql_settings\" = { \"sql_url\" = \"" + hsJdbc + "\" \"sql_read_only\" = \"no\" } } }").getBytes());
        CorpusStructureDBWriteImpl db = new CorpusStructureDBWriteImpl(jdbc, true, null, null);
        String[][] objects = {{"a.wav", "hdl:11142/0"}, {"b.wav", "hdl:99999/1"}, {"c.wav", "hdl:11142/2@x"},
            {"d.wav", null}, {"f.wav", "hdl:11142/5"}};
        for (String[] o : objects) {
            // Every object gets the same timestamp, onsite flag, size 10, null file time and
            // checksum "sum"; these values are later checked in the handle store.
            db.newArchiveObject(null, new URI(ROOT + o[0]), o[1], Timestamp.valueOf("2020-01-02 03:04:05.6"), true, 10,
                    null, null, "sum");
        }
        db.finishUpdate();
        db.close();
    }

    @After
    public void tearDown() throws Exception {
        TestArchive.drop(jdbc);
        TestArchive.drop(hsJdbc);
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** runs a tool's main in a child JVM; returns stdout, stderr and the exit code */
    private String[] run(String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "nl.zendatix.corpusstructure.tools." + main));
        cmd.addAll(Arrays.asList(args));
        File err = new File(dir, "stderr");
        // Redirecting to a file replaces its contents on each run, so r[1] holds only that run's
        // stderr.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // The exit code is returned as a string in the third slot.
        return new String[] {out, new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8), "" + rc};
    }

    private List<String> txns() throws Exception {
        return Files.readAllLines(new File(dataDir, "txns/txn_queue").toPath());
    }

    @Test
    public void aoToHandle3() throws Exception {
        // db.properties as the tool reads it: jdbc:<driver>://<host>:<port>/<database>
        String[] parts = jdbc.split("://|:|/(?=[^/]*$)");
        File props = new File(dir, "db.properties");
        Files.write(props.toPath(), ("driver=postgresql\nhost=" + parts[2] + "\nport=" + parts[3] + "\ndatabase="
                + parts[4]).getBytes());
        String[] args = {"-dbprops", props.getPath(), "-configdct", hsDir.getPath(), "-datadir", dataDir.getPath()};
        String[] r = run("AOtoHandle3", args);
        // Of the five objects, a.wav and f.wav are in the realm. d.wav has no PID, b.wav has a
        // foreign prefix and c.wav carries an @ suffix.
        assertTrue(r[0], r[0].contains("Checked 5 nodes, 2 in our realm"));
        assertTrue(r[0], r[0].contains("Skipped: no PID 1, foreign prefix 1, @... suffix 1"));
        ArchiveObjectsDBWriteImplHS hs = new ArchiveObjectsDBWriteImplHS(hsDir.getPath());
        assertEquals(new URI(ROOT + "a.wav"), hs.getObjectURI("11142/0"));
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.6"), hs.getObjectTimestamp("11142/0"));
        assertEquals("sum", hs.getObjectChecksum("11142/0"));
        // The file time stays null because the archive objects were created without one.
        assertNull(hs.getObjectFileTime("11142/0"));
        assertTrue(hs.isOnSite("11142/0"));
        assertNull(hs.getObjectURI("99999/1"));
        assertNull(hs.getObjectURI("11142/2@x"));
        hs.close();
        // One create transaction is logged per registered handle, numbered from 1.
        assertEquals(2, txns().size());
        assertTrue(txns().get(0), txns().get(0).matches(".*\"txnId\":1,\"handle\":\"11142/0\",\"action\":\"create\".*"));

        // unchanged: '=' and no transaction
        r = run("AOtoHandle3", args);
        // Removing the log lines that start with '[' leaves one marker per handle: "==" means both
        // handles were unchanged.
        assertEquals("==", r[1].replaceAll("(?m)^\\[.*$\\n?", ""));
        assertEquals(2, txns().size());

        // other checksum: '*'; other URL: replaced; both logged as updates
        CorpusStructureDBWriteImpl db = new CorpusStructureDBWriteImpl(jdbc, false, null, null);
        db.setObjectChecksum(db.getObjectId(new URI(ROOT + "a.wav")), "new");
        db.moveArchiveObject(db.getObjectId(new URI(ROOT + "f.wav")), new URI(ROOT + "g.wav"));
        db.close();
        r = run("AOtoHandle3", args);
        // Only the checksum change prints '*', yet the moved URL is updated too, and both are
        // logged as updates numbered 3 and 4.
        assertEquals("*", r[1].replaceAll("(?m)^\\[.*$\\n?", ""));
        hs = new ArchiveObjectsDBWriteImplHS(hsDir.getPath());
        assertEquals("new", hs.getObjectChecksum("11142/0"));
        assertEquals(new URI(ROOT + "g.wav"), hs.getObjectURI("11142/5"));
        hs.close();
        assertEquals(4, txns().size());
        assertTrue(txns().get(2), txns().get(2).contains("\"txnId\":3,\"handle\":\"11142/0\",\"action\":\"update\""));
        assertTrue(txns().get(3), txns().get(3).contains("\"txnId\":4,\"handle\":\"11142/5\",\"action\":\"update\""));
    }

    @Test
    public void handleTransactionTickler() throws Exception {
        // System.out and System.in are swapped for the test and restored in finally, so later
        // tests see the real streams.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            try {
                // With no arguments the tool prints its usage and then throws
                // ArrayIndexOutOfBoundsException.
                HandleTransactionTickler.main(new String[0]);
                fail("no data directory");
            } catch (ArrayIndexOutOfBoundsException e) {
                assertTrue(buf.toString(), buf.toString().startsWith("HandleTransactionTickler: Provide"));
            }
            // Of these five input lines only 11142/7 and the padded 11142/8 are queued; the empty
            // line, the line without a slash and the line with a leading slash are skipped.
            System.setIn(new ByteArrayInputStream("11142/7\n\nnoslash\n/lead\n 11142/8 \n".getBytes()));
            HandleTransactionTickler.main(new String[] {dataDir.getPath()});
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        assertEquals(2, txns().size());
        assertTrue(txns().get(0).contains("\"handle\":\"11142/7\",\"action\":\"update\""));
        assertTrue(txns().get(1).contains("\"txnId\":2,\"handle\":\"11142/8\",\"action\":\"update\""));
        assertTrue(new File(dataDir, "txns/txn_status.dct").exists());
    }

    @Test
    public void archiveMoverDbOnly() throws Exception {
        // The store is opened here through its config.dct file path, which registers 11142/0 in
        // the handle store directly.
        ArchiveObjectsDBWriteImplHS hs = new ArchiveObjectsDBWriteImplHS(new File(hsDir, "config.dct").getPath());
        hs.newArchiveObject("11142/0", new URI(ROOT + "a.wav"), null, null, true, 10, null, null, null);
        hs.close();
        String[] args = {"-csdb", jdbc, "postgres", "-", "-handle", hsDir.getPath(), "-dbonly", ROOT + "a.wav",
            ROOT + "new/a.wav"};
        String[] r = run("ArchiveMover", args);
        // The message shows both output streams if the exit code is wrong.
        assertEquals(r[0] + r[1], "0", r[2]);
        // f.wav is known to the corpus structure only: the move is undone there
        args[7] = ROOT + "f.wav";
        args[8] = ROOT + "new/f.wav";
        r = run("ArchiveMover", args);
        // Exit code 3 is expected when the handle store does not know the object.
        assertEquals(r[0] + r[1], "3", r[2]);
        CorpusStructureDBImpl db = new CorpusStructureDBImpl(jdbc);
        hs = new ArchiveObjectsDBWriteImplHS(hsDir.getPath());
        assertNotNull(db.getObjectId(new URI(ROOT + "new/a.wav")));
        assertEquals(new URI(ROOT + "new/a.wav"), hs.getObjectURI("11142/0"));
        assertNotNull(db.getObjectId(new URI(ROOT + "f.wav")));
        // The corpus structure keeps f.wav at its old URI and has nothing at new/f.wav.
        assertNull(db.getObjectId(new URI(ROOT + "new/f.wav")));
        db.close();
        hs.close();
    }
}
