/*
 * Creates and removes throwaway PostgreSQL databases for the archive tests. create first connects
 * to the "postgres" database to issue CREATE DATABASE. It then connects to the new database, runs
 * the /corpusstructure.sql script from the classpath and stores the archive settings in imdiadmin.
 * drop recovers the database name from the URL that create returned, so both calls need the same
 * PGHOST and PGPORT.
 */
package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helper: fresh PostgreSQL archive databases (PGHOST, PGPORT, PGUSER; default 127.0.0.1:5432, postgres).
 */
public class TestArchive {

    public static final String HTTP_ROOT = "http://localhost/archive/";

    static String server() {
        return "jdbc:postgresql://" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "5432") + "/";
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        // An empty variable counts as unset, so PGHOST="" still yields 127.0.0.1.
        return v == null || v.isEmpty() ? def : v;
    }

    /** Creates database <namePrefix>_<unique> with the shipped schema and the imdiadmin rows for archive folder dir (handlePrefix may be null); returns its jdbc URL (user included). */
    public static String create(String namePrefix, File dir, String handlePrefix) throws Exception {
        // Milliseconds plus a random 0–999 keep repeated runs apart. Lowercasing matches
        // PostgreSQL's folding of unquoted identifiers, so the name in the URL and in DROP is the
        // one actually created, e.g. "crawlerboot_<millis>_42".
        String name = (namePrefix + "_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000)).toLowerCase();
        // CREATE DATABASE has to be issued from another database; the password is passed as null.
        try (Connection c = DriverManager.getConnection(server() + "postgres", env("PGUSER", "postgres"), null);
                Statement s = c.createStatement()) {
            // PostgreSQL refuses CREATE DATABASE inside a transaction block, so this relies on
            // JDBC's default autocommit.
            s.execute("CREATE DATABASE " + name);
        }
        // Putting the user in the query string lets callers connect with the URL alone; drop
        // relies on the '?' ending the database name.
        String url = server() + name + "?user=" + env("PGUSER", "postgres");
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                InputStream in = TestArchive.class.getResourceAsStream("/corpusstructure.sql")) {
            // The whole script goes to the driver as one string; the PostgreSQL driver runs
            // semicolon-separated statements in sequence.
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // File.toURI adds a trailing "/" for an existing directory, so UNIX_ARCHIVE_ROOT ends
            // in a slash like the other roots.
            String[][] keys = {{"UNIX_ARCHIVE_ROOT", dir.getAbsoluteFile().toURI().toString()},
                {"WINDOWS_ARCHIVE_ROOT", "file://winserver/archive/"}, {"HTTP_ARCHIVE_ROOT", HTTP_ROOT},
                {"HANDLE_PREFIX", handlePrefix}, {"ARCHIVE_NAME", "TestArchive"}};
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO imdiadmin (name, value) VALUES (?, ?)")) {
                for (String[] k : keys) {
                    // A null value, as for a null handlePrefix, skips that row instead of storing
                    // NULL.
                    if (k[1] != null) {
                        ps.setString(1, k[0]);
                        ps.setString(2, k[1]);
                        ps.executeUpdate();
                    }
                }
            }
        }
        return url;
    }

    /** Drops the database of a URL made by create (closing its open connections). */
    public static void drop(String jdbcUrl) throws SQLException {
        String name = jdbcUrl.substring(server().length(), jdbcUrl.indexOf('?'));
        try (Connection c = DriverManager.getConnection(server() + "postgres", env("PGUSER", "postgres"), null);
                Statement s = c.createStatement()) {
            // FORCE ends sessions still connected to the database, and IF EXISTS makes a second
            // drop harmless.
            s.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
    }
}
