/*
 * Checks the consistency of the archiveobjects table and writes a line-per-row report and a
 * summary of counts to two files in the working directory. main turns name=value arguments into a
 * map, and the constructor uses it to open a PostgreSQL connection. initialize must then read the
 * archive roots from the imdiadmin table, because consistencyCheck refuses to run until that has
 * succeeded. Each row whose URL starts with the HTTP archive root counts as onsite and is looked
 * up in the corpusstructure table and on disc; all other rows are counted as offsite without
 * further checks. shutdown closes the connection in main's finally block, even after a failure.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Create a hypertext / archive object report.
 */
public class AOCheck implements Dispatchable {

    private static Logger logger = LoggerFactory.getLogger(AOCheck.class);
    /**
     * These levels choose which dispatcher method logException calls; any value not listed is
     * logged as info.
     */
    private static final int LOG_ERROR = 1;
    private static final int LOG_WARNING = 2;
    private static final int LOG_INFO = 3;
    private static final int LOG_DEBUG = 4;
    /**
     * One connection is shared by initialize, consistencyCheck, isLinked and shutdown.
     */
    private DBConnection db;

    public static void main(String[] args) {

        // With no arguments only the help text is printed, and nothing else happens.
        if (args.length < 1) {
            System.out.println("");
            System.out.println("AOCheck help");
            System.out.println("\tPerform consistency checks on the archive objects table in the corpusstructure database.");
            System.out.println("");
            System.out.println("\tParameters:");
            System.out.println("\t\tdbhost=");
            System.out.println("\t\tdbname=");
            System.out.println("\t\tdbuser=");
            System.out.println("\t\tdbpasswd=");
            System.out.println("");
            System.out.println("\tExample:");
            System.out.println("\t\tjava -jar corpusstructure.jar nl.zendatix.corpusstructure.tools.AOCheck dbname=corpusstructure dbuser=imdiArchive dbpasswd=");
            System.out.println("");
        } else {
            Map<String, String> arguments = new HashMap<String, String>();
            // Only arguments that split into exactly two parts are kept, so dbpasswd= (which split
            // reduces to one part) and a=b=c are both dropped, and the later map lookup returns
            // null for them.
            for (String arg : args) {
                String[] t = arg.split("=");
                if (t.length == 2) {
                    arguments.put(t[0], t[1]);
                }
            }
            AOCheck aoCheck = null;
            // The event dispatcher has to exist before AOCheck is created, because all logging
            // inside the class goes through CorpusstructureEventDispatcher.getInstance().
            CorpusstructureEventDispatcher.create(new ArchiveCrawler(null));
            // Any exception from construction, initialize or the check is logged here, and the
            // connection is still closed if the object was built.
            try {
                aoCheck = new AOCheck(arguments);
                aoCheck.initialize();
                aoCheck.consistencyCheck();
            } catch (Exception ex) {
                logger.error("Consistency check failed.", ex);
            } finally {
                if (aoCheck != null) {
                    aoCheck.shutdown();
                }
            }
        }

    }

    /**
     * The exception is logged at the chosen level, followed by its direct cause on a second entry
     * when there is one; deeper causes are not followed.
     */
    private void logException(int level, String msg, Exception ex) {
        switch (level) {
            case LOG_ERROR:
                CorpusstructureEventDispatcher.getInstance().error(this, msg, ex);
                break;
            case LOG_WARNING:
                CorpusstructureEventDispatcher.getInstance().warn(this, msg, ex);
                break;
            case LOG_INFO:
            default:
                CorpusstructureEventDispatcher.getInstance().info(this, msg, ex);
                break;
            case LOG_DEBUG:
                CorpusstructureEventDispatcher.getInstance().debug(this, msg, ex);
                break;
        }
        if (ex != null && ex.getCause() != null) {
            switch (level) {
                case LOG_ERROR:
                    CorpusstructureEventDispatcher.getInstance().error(this, "Caused by: ", ex.getCause());
                    break;
                case LOG_WARNING:
                    CorpusstructureEventDispatcher.getInstance().warn(this, "Caused by: ", ex.getCause());
                    break;
                case LOG_INFO:
                default:
                    CorpusstructureEventDispatcher.getInstance().info(this, "Caused by: ", ex.getCause());
                    break;
                case LOG_DEBUG:
                    CorpusstructureEventDispatcher.getInstance().debug(this, "Caused by: ", ex.getCause());
                    break;
            }
        }
    }
    /**
     * Both roots stay null until initialize has read them from imdiadmin.
     */
    private String unixArchiveRoot = null;
    private String httpArchiveRoot = null;
    private boolean initialized = false;

    /**
     *
     * @param arguments Arguments:
     * <ul>
     * <li>dbhost=somehost</li>
     * <li>dbname=somedatabase</li>
     * <li>dbuser=someuser</li>
     * <li>dbpasswd=somepass</li>
     * </ul>
     */
    public AOCheck(Map<String, String> arguments) {
        String dbhost = arguments.get("dbhost");
        String dbname = arguments.get("dbname");
        String dbuser = arguments.get("dbuser");
        String dbpasswd = arguments.get("dbpasswd");

        String jdbcUrl = "jdbc:postgresql://" + dbhost + "/" + dbname;

        db = new DBConnection(jdbcUrl, dbuser, dbpasswd, "AOCheck:constructor");

    }

    /**
     * Use this to intialize the module, this method does not take parameters,
     * all needed parameters are provided by the constructor.
     */
    public void initialize() throws SQLException {
        // After one successful run, later calls do nothing.
        if (!initialized) {
            Statement stmnt = null;
            ResultSet rs = null;

            try {
                Map<String, String> map = new HashMap<String, String>();

                stmnt = db.getConnection().createStatement();
                // Every name/value row is loaded into a map; when a name appears twice, the last
                // row read wins.
                rs = stmnt.executeQuery("SELECT name,value FROM imdiadmin");

                while (rs.next()) {
                    map.put(rs.getString("name"), rs.getString("value"));
                }

                unixArchiveRoot = map.get("UNIX_ARCHIVE_ROOT");
                httpArchiveRoot = map.get("HTTP_ARCHIVE_ROOT");

                // The flag is set only after the query and the map reads succeed, so an
                // SQLException leaves the object uninitialized and consistencyCheck will throw.
                initialized = true;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        CorpusstructureEventDispatcher.getInstance().debug(this, "ResultSet close failed: " + e);
                    }
                }
                if (stmnt != null) stmnt.close();
            }
        }
    }

    /**
     * Shutdown the module. After shutdown there is a need for reinitialize.
     */
    public void shutdown() {
        // The connection is closed, but the initialized flag is not changed.
        db.close();
    }

    /**
     * Do the consistency check on the archive objects table.
     * @throws SQLException Is thrown when database access failed.
     */
    public void consistencyCheck()
            throws SQLException {
        // This guard makes the required call order initialize before consistencyCheck.
        if (!initialized) {
            throw new IllegalStateException("Not initialized.");
        }

        CorpusstructureEventDispatcher.getInstance().info(this, "Consistency check started");

        ResultSet rs = null;
        Statement stmnt = null;
        FileWriter output = null;
        FileWriter outputSummary = null;

        long orphanCount = 0;
        long deadlinkCount = 0;
        long danglingCount = 0;
        long offsiteCount = 0;
        long onsiteCount = 0;

        try {
            // The report file is overwritten on each run rather than appended to.
            output = new FileWriter("aocheck.output", false);
            stmnt = db.getConnection().createStatement();
            rs = stmnt.executeQuery("SELECT nodeid, url, pid FROM archiveobjects");

            // An SQLException from rs.next itself is outside the per-row handler, so it ends the
            // loop, skips the summary file and propagates to the caller.
            while (rs.next()) {
                int nodeid = -1;
                String url = null;
                String pid = null;
                // Per-row failures from the lookup, the URI translation or File construction are
                // logged as warnings, and the loop moves on to the next row.
                try {
                    nodeid = rs.getInt("nodeid");
                    url = rs.getString("url");
                    pid = rs.getString("pid");

                    boolean hasPid = pid != null;

                    boolean isOnsite = isOnsite(url);

                    if (isOnsite) {
                        boolean isLinked = isLinked(nodeid);
                        boolean existsOnDisc = existsOnDisc(url);
                        String msg = "pid=" + hasPid + ",onsite=" + isOnsite + ",linked=" + isLinked
                                + ",ondisc=" + existsOnDisc + "," + nodeid + "," + url + "\n\r";
                        // The four onsite outcomes: not linked but on disc is ORPHAN, linked but
                        // missing on disc is DEADLINK, neither is DANGLING, and both is ONSITE.
                        if (!isLinked && existsOnDisc) {
                            orphanCount++;
                            output.write("ORPHAN," + msg);
                        } else if (isLinked && !existsOnDisc) {
                            deadlinkCount++;
                            output.write("DEADLINK," + msg);
                        } else if (!isLinked && !existsOnDisc) {
                            danglingCount++;
                            output.write("DANGLING," + msg);
                        } else {
                            onsiteCount++;
                            output.write("ONSITE," + msg);
                        }

                    } else {
                        // Offsite rows are neither checked against corpusstructure nor on disc;
                        // only whether a pid exists is reported.
                        offsiteCount++;
                        output.write("OFFSITE,pid=" + hasPid + ",onsite=" + isOnsite + "," + nodeid + "," + url + "\n\r");
                    }

                } catch (SQLException ex) {
                    logException(LOG_WARNING, "Failed to check archiveobject.", ex);
                } catch (URISyntaxException ex) {
                    logException(LOG_WARNING, "Failed to check file one disc.", ex);
                } catch (IllegalArgumentException ex) {
                    logException(LOG_WARNING, "Failed for " + url + ".", ex);
                } catch (IllegalStateException ex) {
                    logException(LOG_WARNING, "Failed for " + url + ".", ex);
                }
            }
        } catch (IOException ex) {
            // An I/O error while writing the report stops the row loop, but the summary below is
            // still written with the counts gathered so far.
            logException(LOG_ERROR, "", ex);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logException(LOG_ERROR, "Failed to close output file.", ex);
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    CorpusstructureEventDispatcher.getInstance().debug(this, "ResultSet close failed: " + e);
                }
            }
            if (stmnt != null) {
                stmnt.close();
            }
        }

        try {
            // The summary is written after the report file and statement are closed, with one
            // count per category.
            outputSummary = new FileWriter("aocheck.summary", false);

            outputSummary.write("onsite = " + onsiteCount + "\n\r");
            outputSummary.write("offsite = " + offsiteCount + "\n\r");
            outputSummary.write("orphan = " + orphanCount + "\n\r");
            outputSummary.write("deadlink = " + deadlinkCount + "\n\r");
            outputSummary.write("dangling = " + danglingCount + "\n\r");

        } catch (IOException ex) {
            logException(LOG_ERROR, "", ex);
        } finally {
            try {
                if (outputSummary != null) {
                    outputSummary.close();
                }
            } catch (IOException ex) {
                logException(LOG_ERROR, "Failed to close summary file.", ex);
            }
        }

        CorpusstructureEventDispatcher.getInstance().info(this, "Consistency check finished");
    }

    /**
     * Is node substance referenced by a corpusstructure node.
     * @param nodeid Node id.
     * @return True if linked, otherwise false.
     * @throws SQLException Is thrown when the database could not be accessed.
     */
    private boolean isLinked(int nodeid)
            throws SQLException {
        boolean result = false;
        ResultSet rs = null;
        Statement stmnt = null;

        try {
            stmnt = db.getConnection().createStatement();
            // One query per onsite row; any matching row in corpusstructure counts as linked.
            rs = stmnt.executeQuery("SELECT * FROM corpusstructure WHERE nodeid = " + nodeid);

            if (rs.next()) {
                result = true;
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    CorpusstructureEventDispatcher.getInstance().debug(this, "ResultSet close failed: " + e);
                }
            }
            if (stmnt != null) stmnt.close();
        }

        return result;
    }

    /**
     * Is the given url an on site url.
     * @param url The url to be checked.
     * @return True if on site, otherwise false.
     */
    private boolean isOnsite(String url) {
        // A plain string prefix test against the HTTP archive root read in initialize.
        return url.startsWith(httpArchiveRoot);
    }

    /**
     * Does the url with the unix root exit on the file system.
     * @param url Url with the http root.
     * @return True if file exists on disc, otherwise false.
     * @throws URISyntaxException Is thrown when the translated unix url is an invalid URI.
     * @throws IllegalArgumentException Is thrown when the translation of the url failed.
     */
    private boolean existsOnDisc(String url)
            throws URISyntaxException {
        String filename = url.replaceFirst(httpArchiveRoot, unixArchiveRoot);
        URI fURI = new URI(filename);
        // File(URI) throws IllegalArgumentException when the translated URI is not an absolute
        // hierarchical file URI; consistencyCheck catches that per row.
        File file = new File(fURI);
        return file.exists();
    }

    @Override
    public Logger getLogger() {
        // Gives the Dispatchable interface access to the class's own SLF4J logger.
        return logger;
    }
}
