/*
 * Copies persistent-identifier records from the archive objects source database into a Handle
 * Server store and, when a data directory is given for a config-file target, records each change
 * in the Handle Server transaction log. main builds a JDBC URL from a properties file and opens
 * the source. It then opens the target, either from a config.dct path or from an
 * "HS:handle:index:keyfile" login, and optionally the transaction writer, before constructing the
 * class. The constructor does all the work by calling copyData, then closes source, target and
 * writer in a finally block, so an instance is spent once constructed. copyData filters node ids
 * by their handle and passes each qualifying one to fillHandle, which skips, replaces or creates
 * the target entry.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Properties;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import nl.zendatix.corpusstructure.AccessInfo;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWriteImplHS;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.PushTransactionsHS;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.corpusstructure.UpdateInProgressException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass information in the archiveobjects db into Handle Server.
 * 
 */

public class AOtoHandle3 {

    private static Logger logger = LoggerFactory.getLogger(AOtoHandle3.class.getName());
    private ArchiveObjectsDB aodb = null;
    private ArchiveObjectsDBWrite aodbwr = null;
    /**
     * Null means no transaction log is kept; fillHandle and the periodic sync in copyData both
     * check for null before using it.
     */
    private PushTransactionsHS txnWriter = null;
    
    /**
     * Contructor of the class, creates a db entry for each entry in the source
     * database
     * @param aodbwr handle server storage object
     * @param aodb an active db connection to the source database
     */
    public AOtoHandle3(ArchiveObjectsDBWrite aodbwr, ArchiveObjectsDB aodb) {
        // Passing a null writer means handles are stored in the target but no transaction log
        // entries are written.
        this(aodbwr, aodb, null);
    }
    
    /**
     * Contructor of the class, creates a db entry for each entry in the source
     * database
     * @param aodbwr handle server storage object
     * @param aodb an active db connection to the source database
     * @param txnWriter a writer to the HS transaction log to update
     */
    public AOtoHandle3(ArchiveObjectsDBWrite aodbwr, ArchiveObjectsDB aodb, PushTransactionsHS txnWriter) {
        this.aodb = aodb;
        this.aodbwr = aodbwr;
        this.txnWriter = txnWriter;
        // The finally block releases source, target and writer even when copyData throws; the
        // target and writer are shut down before being closed.
        try {
            copyData();
        } finally {
            aodb.close();
            aodbwr.shutdown();
            aodbwr.close();
            if (txnWriter != null) {
                txnWriter.shutdown();
                txnWriter.close();
            }
        }
    }

    /**
     * Gets all data from the source database and stores it to the Handle Server
     */
    private void copyData() {
        long when = System.currentTimeMillis(), startTime = when;
        // Handles whose prefix does not match this source prefix are counted as foreign and never
        // written.
        String prefix = aodb.getArchiveRoots().getHandlePrefix();
        String nodeid = null, handle = null;
        
        // The target receives the source's archive roots before the writeability check and before
        // any entry is written.
        aodbwr.setArchiveRoots(aodb.getArchiveRoots());
        
        if (!aodbwr.canWrite()) {
            System.out.println("Target database must be writeable!");
            // Returning here still passes through the constructor's finally block, so every
            // connection is closed.
            return;
        }
        
        System.out.println("Reading list of ONSITE archive objects...");
        // The whole node list is fetched at once; its index i drives both the progress report and
        // the periodic log sync below.
        String[] allnodes = aodb.getNewArchiveObjectsSince(null, true, false, false);

        System.out.println("Found " + allnodes.length + " archive objects");

        int skippedPrefix = 0;
        int skippedAtsign = 0;
        int skippedNull = 0;
        int notSkipped = 0;
	
        for (int i = 0; i < allnodes.length; i++) {
            nodeid = allnodes[i];
            
            handle = aodb.getObjectPID(nodeid);

            // The counters are not exclusive: a handle with a foreign prefix that also contains
            // "@" increments both, so the skip totals can exceed the nodes actually skipped.
            if(handle==null) {
            	skippedNull++;
            } else {

                if (!NodeIdUtils.doesPIDPrefixMatch(handle, prefix)) {
                    skippedPrefix++;
                }
                
                if(handle.contains("@")) {
                    skippedAtsign++;
                }
            }
            
            // check the handle and check it prefix and the lack of "@"
            if (handle != null && NodeIdUtils.doesPIDPrefixMatch(handle, prefix) && !handle.contains("@")) {
                
                // store
		try {
		    logger.debug(handle +" -> "+NodeIdUtils.standardizePID(handle));
		    // The standardized PID is the name used in the target. A failure for one node is
		    // logged and the loop continues, so notSkipped counts only successful stores.
		    fillHandle(NodeIdUtils.standardizePID(handle), nodeid);
		    ++notSkipped;
		} catch (UnknownNodeException une) {
		    logger.error("No information available for node id: "+nodeid+" Exception: "+une);
		} catch (UpdateInProgressException uipe) {
		    logger.error("Could not create handle "+handle+" Exception: " + uipe);
		} catch (IOException ioe) {
		    logger.error("Could not update transaction log for handle "+handle+" Exception: " + ioe);
		}
                
		// progress report
                if ((i+1) % 100 == 0) {

                    // Reports run only when the node at that index qualified, so a skipped node at
                    // index 99 suppresses the report for that hundred; timing is measured since
                    // the last printed report. For example, i=199 prints "200 of N".
                    long when2 = System.currentTimeMillis();
                    System.out.print("Progress: "+(i+1)+" of "+allnodes.length+" ("+(when2-when)+"msec/100) done...   \r");
                    when = when2;
                }
                
                // commit
                if (txnWriter != null && (i+1) % 5000 == 0) {
                    // The sync runs every 5000 nodes by index, e.g. at i=4999, again only when
                    // that node qualified; a failed sync is logged and copying continues.
                    try {
                        txnWriter.sync();
                        System.out.println("Updated transaction log timestamp at "+(i+1));
                    } catch (IOException ioe) {
                        logger.error("Could not update transaction log timestamp at "+(i+1)+" Exception: " + ioe);
                    }
                }
            }
        } // for
        System.out.println("Done! Checked "+allnodes.length+" nodes, "+notSkipped+" in our realm");
        System.out.println("Skipped: no PID "+skippedNull+", foreign prefix "+skippedPrefix+", @... suffix "+skippedAtsign);
        // Adding 500 ms before integer division rounds to the nearest second: 1499 ms gives
        // 1999/1000 = 1, and 1500 ms gives 2000/1000 = 2.
        System.out.println("Total processing time: "+(500+System.currentTimeMillis()-startTime)/1000+" seconds. Published prefix: "+prefix);
    } // copydata
	

    /**
     * Fill a new handle in the Handle Server with the given url and ID
     * @param name the handle name
     * @param nodeid the id of the node in the source database
     * @throws nl.zendatix.corpusstructure.UnknownNodeException
     * @throws nl.zendatix.corpusstructure.UpdateInProgressException
     * @throws java.io.IOException if an error occurs on updating the transaction log
     */
    private void fillHandle(String name, String nodeid) throws UnknownNodeException, UpdateInProgressException, IOException {
        // collect info from source
        URI uri = aodb.getObjectURI(nodeid);

        // All source values are read before the target is touched; an UnknownNodeException from
        // these source reads propagates to copyData, which logs it and skips the node.
        Timestamp crawltime = aodb.getObjectTimestamp(nodeid);
        long filesize = aodb.getObjectSize(nodeid);
        Timestamp filetime = aodb.getObjectFileTime(nodeid);
        boolean onsite = aodb.isOnSite(nodeid);
        // Decides whether the transaction log records an update or a creation at the end of the
        // method.
        boolean updateExisting = false;
        AccessInfo ai = null; // no ai info yet
        String checksum = aodb.getObjectChecksum(nodeid);

        // check if the entry already already exists
        try {
            // The lookup is by handle name; a name the target does not know throws
            // UnknownNodeException, which is caught below and treated as a new handle.
            URI oldURI = aodbwr.getObjectURI(name);
            if (oldURI != null) 
                updateExisting = true;
            else
                updateExisting = false;
            
            // if it's there but just the same, skip action
            if (oldURI != null && oldURI.toString().equals(uri.toString())) {
                // Because && binds tighter than ||, the timestamps count as equal when both are
                // equal values or both are null.
                Timestamp oldTime = aodbwr.getObjectTimestamp(name);
                if (oldTime != null && oldTime.equals(crawltime) ||
                    oldTime == crawltime) {
                    // The file time uses the same pattern: equal values, or null on both sides,
                    // count as a match.
                    Timestamp oldFileTime;
                    
                    // what if everything else is the same too?
                    if ((oldFileTime = aodbwr.getObjectFileTime(name)) != null &&
                        oldFileTime.equals(filetime) ||
                        oldFileTime == filetime) {
                        
                        // all the same?
                        if (aodbwr.getObjectSize(name) == filesize &&
                            aodbwr.isOnSite(name) == onsite) {
                            // Checksums match when equal or both null; a null on only one side
                            // counts as a change.
                            String oldChecksum = aodbwr.getObjectChecksum(name);
                            if (oldChecksum != null && oldChecksum.equals(checksum) ||
                                oldChecksum == null && checksum == null) {
                                // '=' on stderr marks an unchanged entry; the method returns
                                // before any write or log entry.
                                System.err.print('=');
                                return;
                            }
                        }
                    }
                }
                // '*' marks an entry with the same URI but some other field changed; it is deleted
                // here, re-created below and logged as an update.
                System.err.print('*');
                aodbwr.deleteArchiveObject(name);
            } else if (oldURI != null) {
                // The URI differs, so the old entry is deleted and re-created below, then logged
                // as an update.
                logger.debug("Replaced handle: " + name + " / " +
                              nodeid + " was at: " + oldURI + " now at: " + uri);
                aodbwr.deleteArchiveObject(name);
            } else {
                logger.debug("New handle: " + name + " / " +
                              nodeid + " at: " + uri);
            }
        } catch (UnknownNodeException une) {
            // The target has no entry under this name, so it is created and logged as new.
            updateExisting = false;
        }

        // store archive object internally
        name = aodbwr.newArchiveObject(name, uri, null, crawltime, onsite,
    		filesize, filetime, ai, checksum);
        
        // Without a writer the entry is stored but nothing is logged.
        if (txnWriter == null) {
            return;
        }
        
        if (updateExisting) {
            txnWriter.handleUpdated(name);
        } else {
            txnWriter.handleCreated(name);
        }
    }

    /**
     * 
     * @param args arguments of the program
     */
    public static void main(String[] args) {
        try {
            ArgumentParser parser = ArgumentParsers.newArgumentParser("AOToHandle");
            parser.addArgument("-dbprops")
                    .required(true)
                    .type(String.class)
                    .help("Specify the database connection settings .properties file.");
            // The value is either a config.dct path or an "HS:" login string; the two branches
            // below tell them apart by that prefix.
            parser.addArgument("-configdct")
                    .required(true)
                    .type(String.class)
                    .setDefault(false)
                    .help("The directory or filename of the HS config.dct");
            parser.addArgument("-datadir")
                    .required(false)
                    .type(String.class)
                    .help("The HS data directory. If specified the Handle Server transaction log is updated (The handle server must use read_only_txn_queue)");

            // Missing required arguments make parseArgs throw ArgumentParserException, which is
            // only logged by the catch at the end of main.
            Namespace ns = parser.parseArgs(args);

            String dbPropsFile = ns.getString("dbprops");
            String hsConfigDct = ns.getString("configdct");
            String hsConfigDataDir = ns.getString("datadir");

            Properties props = new Properties();
            props.load(new FileInputStream(dbPropsFile));

            StringBuilder jdbc = new StringBuilder();
            jdbc.append("jdbc:");
            jdbc.append(props.getProperty("driver"));
            jdbc.append("://");
            jdbc.append(props.getProperty("host"));
            jdbc.append(":");
            jdbc.append(props.getProperty("port"));
            jdbc.append("/");
            jdbc.append(props.getProperty("database"));

            ArchiveObjectsDBWrite handleStorage = null;
            PushTransactionsHS transactionWriter = null;

            ArchiveObjectsDB aoDb = new CorpusStructureDBImpl(jdbc.toString(), false, null, null);
            // A failed source connection ends the process with status -1 before any target is
            // opened.
            if (!aoDb.getStatus()) {
                System.err.println("Source database connection error!");
                System.exit(-1);
            }
            logger.info("Connection to source database established.");

            if (hsConfigDct.startsWith("HS:")) {
                // The limit of 4 keeps any colons inside the key file path in the last part, e.g.
                // "HS:adm/handle:300:/keys/key.bin" gives ["HS", "adm/handle", "300",
                // "/keys/key.bin"]; fewer parts end the process.
                String[] argv1 = hsConfigDct.split(":", 4);

                if (argv1.length != 4) {
                    aoDb.close();
                    System.err.println("Handle System login syntax: HS:adminhandle:adminindex:keyfile");
                    System.exit(-1);
                }
                String authHandle = argv1[1];
                // A non-numeric index throws NumberFormatException, which only the generic catch
                // at the end of main handles.
                int authIndex = Integer.parseInt(argv1[2]);
                File keyFile = new File(argv1[3]);

                try {
                    handleStorage = new ArchiveObjectsDBWriteImplHS(authHandle, authIndex, keyFile, false);
                } catch (IOException ioe) {
                    aoDb.close();
                    System.err.println("Target Handle System login error: " + ioe);
                    System.exit(-1);
                }
            } else {
                handleStorage = new ArchiveObjectsDBWriteImplHS(hsConfigDct);
            }
            // our target storage
            if (handleStorage == null || !handleStorage.getStatus()) {
                aoDb.close();
                System.err.println("Target database connection error!");
                System.exit(-1);
            }
            logger.info("Connection to target database established.");

            // The transaction log is opened only for a config file target with -datadir. With an "HS:" login
            // txnWriter stays null and no log is written.
            if (!hsConfigDct.startsWith("HS:") && hsConfigDataDir != null) {
                try {
                    transactionWriter = new PushTransactionsHS(new File(hsConfigDataDir), false);
                } catch (IOException ioe) {
                    aoDb.close();
                    handleStorage.shutdown();
                    System.err.println("Error opening transaction log!");
                    System.exit(-1);
                }
            }

            // The constructor runs the copy and closes every connection itself, so no reference to
            // the instance is kept.
            new AOtoHandle3(handleStorage, aoDb, transactionWriter);
        } catch (ArgumentParserException ex) {
            logger.error("Failed to parse arguments.", ex);
        } catch (IOException ex) {
            // Reached when the properties file cannot be read, or for other I/O failures outside
            // the inner handlers.
            logger.error("Failed to load database properties", ex);
        } catch (Exception ex) {
            logger.error("Unkown error occured.", ex);
        }
    } // main
}
