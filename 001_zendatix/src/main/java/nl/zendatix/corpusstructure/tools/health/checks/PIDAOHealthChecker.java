/*
 * Counts archive objects by PID status for every subtree in a check configuration and logs six
 * figures per subtree. performCheck takes one connection and the archive's handle prefix up front.
 * For each subtree it calls three pairs of counting helpers, and each helper only supplies a WHERE
 * condition to countArchiveObjects. That shared method builds and runs the count query, narrowing
 * it to the subtree's vpath when one is set, and logs failures rather than passing them to the
 * caller. The DBConnection and CorpusStructureDB given to the constructor are kept for the
 * checker's lifetime.
 */
package nl.zendatix.corpusstructure.tools.health.checks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.tools.health.CheckConfiguration;
import nl.zendatix.corpusstructure.tools.health.SubTree;
import nl.zendatix.util.DBConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PIDAOHealthChecker implements HealthCheck {

    private static Logger logger = LoggerFactory.getLogger(PIDAOHealthChecker.class);
    
    private DBConnection db;
    private CorpusStructureDB aoDb;
    
    public PIDAOHealthChecker(DBConnection db, CorpusStructureDB aoDb) {
        this.db = db;
        this.aoDb = aoDb;
    }

    public void performCheck(CheckConfiguration configuration) {
        final Connection con = db.getConnection();
        
        // Read once before the loop, so every subtree is compared against the same prefix.
        final String handlePrefix = aoDb.getArchiveRoots().getHandlePrefix();
        
        for (SubTree subtree : configuration.getTrees()) {
        
            // Counts start at -1 so that a value left unset, because creating a statement threw,
            // shows as -1 in the log rather than as a real zero; a query error inside
            // countArchiveObjects yields 0 instead.
            long hasNoPidCount = -1;
            long hasPidCount = -1;
            
            long offsiteNoPidCount = -1;
            long offsitePidCount = -1;
            
            long offsitePidOurPrefixCount = -1;
            long offsitePidNotOurPrefixCount = -1;
            
            try {
                final String vpath = subtree.getVpath();
                hasNoPidCount = countPids(con.createStatement(), true, vpath);
                hasPidCount = countPids(con.createStatement(), false, vpath);
                
                offsiteNoPidCount = countOffsitePids(con.createStatement(), true, vpath);
                offsitePidCount = countOffsitePids(con.createStatement(), false, vpath);
                
                offsitePidOurPrefixCount = countOffsitePidsWithPrefix(con.createStatement(), handlePrefix, true, vpath);
                offsitePidNotOurPrefixCount = countOffsitePidsWithPrefix(con.createStatement(), handlePrefix, false, vpath);
                
            } catch (SQLException ex) {
                logger.error("", ex);
            }
            
            // A null vpath means the counts covered the whole archiveobjects table, so no path is
            // printed.
            if (subtree.getVpath() != null) {
                logger.info("Results for " + subtree.getName() + " (" + subtree.getVpath() + "):");
            } else {
                logger.info("Results for " + subtree.getName() + ":");
            }
            logger.info("hasNoPidCount = " + hasNoPidCount + ", hasPidCount = " + hasPidCount);
            logger.info("offsiteNoPidCount = " + offsiteNoPidCount + ", offsitePidCount = " + offsitePidCount);
            logger.info("offsitePidOurPrefixCount = " + offsitePidOurPrefixCount + ", offsitePidNotOurPrefixCount = " + offsitePidNotOurPrefixCount);
        }
        
    }
    
    private long countPids(Statement stmt, boolean nullPid, String vpath) {
        if (!nullPid) {
            return countArchiveObjects(stmt, "PID IS NOT NULL", vpath);
        } else {
            return countArchiveObjects(stmt, "PID IS NULL", vpath);
        }
    }
    
    private long countOffsitePids(Statement stmt, boolean nullPid, String vpath) {
        if (!nullPid) {
            return countArchiveObjects(stmt, "PID IS NOT NULL AND onsite = false", vpath);
        } else {
            return countArchiveObjects(stmt, "PID IS NULL AND onsite = false", vpath);
        }
    }
    
    /**
     * In SQL a NULL PID matches neither LIKE nor NOT LIKE, so the two prefix counts together cover
     * only offsite objects that have a PID.
     */
    private long countOffsitePidsWithPrefix(Statement stmt, String prefix, boolean matchPrefix, String vpath) {
        if (!matchPrefix) {
            return countArchiveObjects(stmt, "PID NOT LIKE '" + escapeSqlLiteral(prefix) + "%' AND onsite = false", vpath);
        } else {
            return countArchiveObjects(stmt, "PID LIKE '" + escapeSqlLiteral(prefix) + "%' AND onsite = false", vpath);
        }
    }

    /** Doubles single quotes so the value can be embedded in a quoted SQL literal. */
    private static String escapeSqlLiteral(String value) {
        // A null value stays null; otherwise O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first column of the count query, or 0 when the query fails or returns no row.
     * For example, vpath "/c/d" with "PID IS NULL" gives SELECT count(nodeid) FROM archiveobjects
     * WHERE nodeid IN (SELECT DISTINCT nodeid FROM corpusstructure WHERE vpath LIKE '/c/d%') AND
     * PID IS NULL.
     */
    private long countArchiveObjects(Statement stmt, String whereClause, String vpath) {
        long result = 0;

        ResultSet rs = null;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT count(nodeid) FROM archiveobjects WHERE ");
            if (vpath != null) {
                queryBuilder.append("nodeid IN (");
                queryBuilder.append("SELECT DISTINCT nodeid FROM corpusstructure WHERE vpath LIKE '");
                queryBuilder.append(escapeSqlLiteral(vpath));
                queryBuilder.append("%') AND ");
            }
            queryBuilder.append(whereClause);

            rs = stmt.executeQuery(queryBuilder.toString());
            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (SQLException ex) {
            logger.error("Failed to perform count.", ex);
        } finally {
            // A close failure is only logged, so the count already read is still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                logger.error("Failed to close resultset.", ex);
            }
        }

        return result;
    }
}
