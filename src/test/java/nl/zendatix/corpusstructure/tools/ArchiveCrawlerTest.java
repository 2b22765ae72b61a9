/*
 * Tests ArchiveCrawler end to end on a temporary archive from CrawledArchive, with a local HTTP
 * server recording the crawler's AMS and search-servlet requests. One test bootstraps an empty
 * database through the command line with "cla" connection options. The other updates one subcorpus
 * of a crawled archive, with connection settings read from a properties file through "prop". The
 * command line runs in a child JVM via main, and results are read back as text rows through rows.
 * Refused crawls are checked in-process via refused.
 */
package nl.zendatix.corpusstructure.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveCrawlerTest {

    private static List<String> rows(String jdbc, String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection(jdbc); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are joined with single spaces, so an empty value leaves two spaces,
                    // as in the expected row "0  t" for the root with an empty vpath; a null in a
                    // later column appears as "null".
                    b.append(' ').append(rs.getString(i));
                }
                rows.add(b.toString());
            }
        }
        return rows;
    }

    /** runs ArchiveCrawler.main in a child JVM (it calls System.exit) */
    private static int main(CrawledArchive a, String... args) throws Exception {
        // The child gets this JVM's class path plus two --add-exports options that open
        // JDK-internal packages to unnamed-module code.
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), ArchiveCrawler.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // With the archive folder as working directory, relative arguments such as "db.properties"
        // resolve there; inheritIO sends the child's output to the test log, and the exit code is
        // returned.
        return new ProcessBuilder(cmd).directory(a.folder).inheritIO().start().waitFor();
    }

    /**
     * Returns the IllegalStateException so callers can check its message; a normal return fails
     * the test, and any other exception propagates.
     */
    private static IllegalStateException refused(CrawledArchive a, String path, boolean bootstrap) throws Exception {
        try {
            a.crawl(path, bootstrap);
        } catch (IllegalStateException ise) {
            return ise;
        }
        throw new AssertionError("crawl not refused: " + path);
    }

    /**
     * Synchronized because the server's handler adds entries on its own thread while the tests
     * read the list.
     */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer http;
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // getQuery returns the decoded query; a request with no query is recorded with
            // "?null".
            calls.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
            // A length of -1 sends 200 with no body, and close ends the exchange.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        server = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    @Test
    public void bootstrapFromCommandLine() throws Exception {
        // Cleared so that only this test's requests are compared below.
        calls.clear();
        // Without the crawl, the database only holds the schema and imdiadmin rows, so the
        // bootstrap has to come from main.
        try (CrawledArchive a = new CrawledArchive("crawlerboot", false)) {
            // s1.imdi has no corpus links, so using it as the bootstrap top node is rejected
            // before anything is written.
            assertTrue(refused(a, "sub/s1.imdi", true).getMessage().contains("no corpus links, bootstrap rejected"));
            // Exit code 0 is required. -amsURL and -searchServletURL point at the recording
            // server, and "cla" is followed by the connection options.
            assertEquals(0, main(a, "-bootstrap", "true", "-amsURL", server + "/ams?node=", "-searchServletURL", server + "/search",
                    "-node", a.url("root.imdi").toString(), "cla", "-dbname", a.jdbcUrl, "-user", "postgres", "-password", "-"));
            // Exactly two requests arrive, in this order: the AMS URL with the root id MPI0#
            // appended, then the search servlet's create action with the jdbc URL as service.
            assertEquals(Arrays.asList("/ams?node=MPI0#", "/search?action=create&service=" + a.jdbcUrl), calls);
            List<String> objects = rows(a.jdbcUrl, "SELECT url FROM archiveobjects WHERE onsite ORDER BY url");
            assertEquals(11, objects.size());
            assertTrue(objects.contains("http://localhost/archive/sub/s1-info.txt"));
            // Node 60 (sub/s2.imdi) is linked both from the root and from MPI50#. It therefore has
            // two paths, and only the one under /MPI0#/MPI50# is canonical.
            assertEquals(Arrays.asList("0  t", "50 /MPI0# t", "51 /MPI0#/MPI50# t", "60 /MPI0# f", "60 /MPI0#/MPI50# t", "64 /MPI0# t"),
                    rows(a.jdbcUrl, "SELECT nodeid, vpath, canonical FROM corpusstructure WHERE nodeid IN (0, 50, 51, 60, 64) ORDER BY 1, 2"));
            // Only nodes 51 and 60 get rows in imdimetadata.
            assertEquals(Arrays.asList("51", "60"), rows(a.jdbcUrl, "SELECT DISTINCT nodeid FROM imdimetadata ORDER BY 1"));
        }
    }

    @Test
    public void updateFromSubCorpusWithPropertiesFile() throws Exception {
        // Here the bootstrap crawl has already run, so the command line below performs an update.
        try (CrawledArchive a = new CrawledArchive("crawlerupdate", true)) {
            File sub = new File(a.folder, "sub");
            String subImdi = new String(Files.readAllBytes(new File(sub, "sub.imdi").toPath()), "UTF-8");
            // sub.imdi now links s3.imdi instead of s1.imdi, so s1 must disappear from the
            // subtree.
            Files.write(new File(sub, "sub.imdi").toPath(), subImdi.replace("s1.imdi", "s3.imdi").getBytes("UTF-8"));
            String s2 = new String(Files.readAllBytes(new File(sub, "s2.imdi").toPath()), "UTF-8");
            // s3.imdi is s2.imdi without its ArchiveHandle, so the crawler has to give it a new
            // node id; its media link points to s3.wav.
            Files.write(new File(sub, "s3.imdi").toPath(), s2.replace(" ArchiveHandle=\"hdl:12345/60\"", "")
                    .replace("s2.wav", "s3.wav").getBytes("UTF-8"));
            Files.write(new File(sub, "s3.wav").toPath(), "sound".getBytes());
            String[] q = a.jdbcUrl.substring("jdbc:postgresql://".length()).split("[:/?]");
            Files.write(new File(a.folder, "db.properties").toPath(), ("driver=postgresql\nhost=" + q[0] + "\nport=" + q[1]
                    + "\ndatabase=" + q[2] + "\nusername=postgres\npassword=\n").getBytes());
            // Snapshot of every path outside sub's subtree, which the update must leave exactly as
            // it was.
            List<String> outside = rows(a.jdbcUrl, "SELECT * FROM corpusstructure WHERE vpath NOT LIKE '/MPI0#/MPI50#%' ORDER BY 1, 2");

            // Without -bootstrap the crawl starts at sub.imdi; "-file db.properties" resolves
            // against the archive folder, the child's working directory.
            assertEquals(0, main(a, "-node", a.url("sub/sub.imdi").toString(), "-amsURL", server + "/ams?node=", "-searchServletURL", server,
                    "-simpleSearchIndex", "false", "prop", "-file", "db.properties"));

            assertEquals(outside, rows(a.jdbcUrl, "SELECT * FROM corpusstructure WHERE vpath NOT LIKE '/MPI0#/MPI50#%' ORDER BY 1, 2"));
            List<String> below = rows(a.jdbcUrl, "SELECT a.url, c.vpath, a.readrights FROM corpusstructure c JOIN archiveobjects a"
                    + " ON a.nodeid = c.nodeid WHERE vpath LIKE '/MPI0#/MPI50#%' ORDER BY 1");
            // The row list is the failure message, so a wrong count shows which objects were
            // found.
            assertEquals(below.toString(), 8, below.size());
            for (String row : below) {
                assertFalse(row, row.contains("s1"));
                // Every object left under MPI50# must have readrights "cleared", the last column
                // of each row.
                assertTrue(row, row.endsWith(" cleared"));
            }
            // s3's node id is assigned by the crawler, so it is read back rather than fixed.
            String s3 = rows(a.jdbcUrl, "SELECT nodeid FROM archiveobjects WHERE url LIKE '%/s3.imdi'").get(0);
            assertTrue(below.contains("http://localhost/archive/sub/s3.wav /MPI0#/MPI50#/MPI" + s3 + "# cleared"));
            // Under /MPI0#/MPI50# there are now exactly two canonical children: node 60 and the
            // new s3 node.
            assertEquals(Arrays.asList("60 t", s3 + " t"), rows(a.jdbcUrl, "SELECT nodeid, canonical FROM corpusstructure WHERE vpath = '/MPI0#/MPI50#' ORDER BY 1"));
            assertEquals(1, rows(a.jdbcUrl, "SELECT * FROM imdimetadata WHERE nodeid = " + s3 + " LIMIT 1").size());

            File unknown = new File(sub, "s9.imdi");
            Files.copy(new File(sub, "s3.imdi").toPath(), unknown.toPath());
            // s9.imdi is linked from no crawled file, so a crawl starting there fails the top node
            // check.
            assertTrue(refused(a, "sub/s9.imdi", false).getMessage().contains("top node check failed"));
        }
    }
}
