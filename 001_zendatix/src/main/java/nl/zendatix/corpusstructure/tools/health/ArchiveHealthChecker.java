package nl.zendatix.corpusstructure.tools.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.tools.health.checks.HealthCheck;
import nl.zendatix.corpusstructure.tools.health.checks.PIDAOHealthChecker;
import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Main class for the Archive HealthCheck tool.
 * Based on the provided arguments an ArchiveHealthChecker class is instantiated which
 * runs all available HealthCheck classes.
 *
 */
public class ArchiveHealthChecker {

    private static Logger logger = LoggerFactory.getLogger(ArchiveHealthChecker.class);
    private CorpusStructureDB aoDb;
    private DBConnection db;

    /**
     * Main method
     *
     *
     * @param args db connection details as key=value pairs
     *
     * -dbuser: The user for the database access (required).
     * -dbpasswd: The password for the database access.
     * -dbhost: The server running the database (required).
     * -dbport: The port at which the database server is listening (default 5432).
     * -dbname: The name of the database to connect to (required).
     */
    public static void main(String[] args) {

        // read the parameters
        Map<String, String> arguments = new HashMap<>();
        // Only "key=value" arguments are used. A value that itself contains '=' splits into more
        // parts and is dropped, and a repeated key keeps its last value.
        for (String arg : args) {
            String[] t = arg.split("=");
            if (t.length == 2) {
                arguments.put(t[0], t[1]);
            }
        }

        try {
            ArchiveHealthChecker ahc = new ArchiveHealthChecker(arguments);
            ahc.runAllChecks();
            ahc.close();
        } catch (IllegalArgumentException ex) {
            // Reached when the constructor finds a required key missing.
            System.out.println("Invalid parameter(s) supplied:");
            System.out.println("\t" + ex.toString());
            System.out.println("");
            System.out.println("Usage:");
        } catch (IllegalStateException ex) {
            logger.error("", ex);
        }

    }
    private List<HealthCheck> checks = new ArrayList<HealthCheck>();

    /**
     * Constructor
     * @param arguments
     */
    public ArchiveHealthChecker(Map<String, String> arguments) throws IllegalArgumentException {

        String dbhost = arguments.get("-dbhost");
        if (dbhost == null) {
            throw new IllegalArgumentException("dbhost is required");

        }
        String dbport = arguments.get("-dbport");
        if (dbport == null) {
            // The default is PostgreSQL's standard port, used when -dbport is absent.
            dbport = "5432";

        }
        String dbname = arguments.get("-dbname");
        if (dbname == null) {
            throw new IllegalArgumentException("dbname is required");

        }
        String dbuser = arguments.get("-dbuser");
        if (dbuser == null) {
            throw new IllegalArgumentException("dbuser is required");

        }
        String dbpasswd = arguments.get("-dbpasswd");
        // start of the jdbc url
        StringBuilder jdbcBuilder = new StringBuilder(0);
        jdbcBuilder.append("jdbc:postgresql://");
        jdbcBuilder.append(dbhost);
        jdbcBuilder.append(":");
        jdbcBuilder.append(dbport);
        jdbcBuilder.append("/");
        jdbcBuilder.append(dbname);

        logger.debug("connecting to " + jdbcBuilder.toString());

        // Two connections use the same URL and credentials: aoDb for object queries and db for
        // direct SQL. Both are handed to each check.
        aoDb = new CorpusStructureDBImpl(jdbcBuilder.toString(), false, dbuser, dbpasswd);
        db = new DBConnection(jdbcBuilder.toString(), dbuser, dbpasswd, "ArchiveHealthChecker:constructor");
        
        // Every check added here runs in runAllChecks, in the order added.
        checks.add(new PIDAOHealthChecker(db, aoDb));

    }

    /**
     * Clean up assets
     */
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Execute all available HealthCheck classes
     */
    public void runAllChecks() throws IllegalStateException {
        // A closed or failed connection aborts before any check runs. main logs the exception.
        if (db == null || !db.getStatus()) {
            throw new IllegalStateException("There is a problem with the database connection");
        }

        List<SubTree> list = new ArrayList<SubTree>();
        // "Full" carries a null vpath. The others are '/'-separated, '#'-terminated segments.
        list.add(SubTree.createSubTree("Full",  null));
        list.add(SubTree.createSubTree("OLAC",  "/MPI0#/MPI465262#/MPI1828429#"));
        list.add(SubTree.createSubTree("Bilingbank",  "/MPI0#/MPI164#/MPI2290818#/MPI2340570#"));
        list.add(SubTree.createSubTree("Exploration",  "/MPI0#/MPI164#/MPI2290818#/MPI2340561#"));

        CheckConfiguration config = new CheckConfiguration();
        config.setTrees(list);

        for (Iterator<HealthCheck> it = checks.iterator(); it.hasNext();) {
            HealthCheck hc = it.next();
            hc.performCheck(config);
        }        
    }
}
