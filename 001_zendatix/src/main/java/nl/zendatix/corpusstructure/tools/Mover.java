/*
 * Moves single files on disk and repoints archive database entries from one URI to another. fileOf
 * turns a path or file: URL string into an absolute File. moveFile tries a rename first and falls
 * back to copyFile, then copies the timestamp and deletes the source. moveURImulti calls moveURI
 * once per database writer; if only some writers succeed, it calls itself with source and target
 * swapped over those writers to undo the move. The static verbose flag only controls debug
 * messages in moveURI and moveURImulti, and it is shared by every caller.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.corpusstructure.UpdateInProgressException;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Move archive nodes or single files.
 */
public class Mover {

    private static Logger logger = LoggerFactory.getLogger(Mover.class.getName());

    /**
     * If true, gives some more detailed messages.
     */
    private static boolean verbose = true;

    /**
     * Set verbosity.
     */
    protected static void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Returns verbosity.
     *@return true  if more messages are output.
     */
    protected static boolean getVerbose() {
        return verbose;
    }



    /**
     * Convert a file name to a File.
     * If the file notation starts with a protocol such as 'http:', null is returned.
     *
     *@param  fileName  Path name, may start with 'file:'.
     *@return absolute File object, null on error
     */
    public static File fileOf(String fileName) {
        File myFile = null;

        // Remote schemes return null before any parsing. The prefix test is case-sensitive, so a
        // name starting with "HTTP:" goes on to be treated as a local path.
        if (fileName.startsWith("http:") ||
                fileName.startsWith("ftp:") ||
            fileName.startsWith("https:")) {
            return null;
        }

        if (fileName.startsWith("file:")) {
            OurURL fileURL = null;
            if (fileName.indexOf("///") != -1) {
                fileName = fileName.replaceFirst("///", "/");
            }
            try {
                fileURL = new OurURL(fileName);
            } catch (MalformedURLException mue) {
                logger.warn("fileOf: MalformedURL: error=" + mue + " url=" + fileName);
                return null;
            }
            // Whatever OurURL.getFile returns replaces fileName and becomes the path of the File
            // built below.
            fileName = fileURL.getFile();
        }

        myFile = new File(fileName);
        // Relative names are resolved against the JVM working directory. For example, "a.txt" run
        // from /home/x gives /home/x/a.txt.
        if (!myFile.isAbsolute()) {
            myFile = myFile.getAbsoluteFile();
        }
        return myFile;
    }

    /**
     * Copy file.
     * Files must not be directories.
     *
     *@param  source    Path name to source file
     *@param  target    Path name to target file
     *@return True on success
     */
    public static boolean copyFile(File source, File target) {
        // Each read returns at most 65536 bytes. A 150000-byte file is written in chunks of 65536,
        // 65536 and 18928 bytes, and then read returns -1.
        byte[] buffer = new byte[65536];
        int howmuch = 0;
        FileInputStream inStream;
        FileOutputStream outStream;

        try {
            // If either stream cannot be opened, the failure is logged and false is returned. When
            // only the output fails, the input stream that is already open is closed first.
            inStream = new FileInputStream(source);
        } catch (FileNotFoundException fnfe) {
            logger.error("copyFile: Input file not found: " + source + " error: " + fnfe);
            return false;
        } catch (SecurityException se) {
            logger.error("copyFile: No Java permission to access source: " + source +
                " error: " + se);
            return false;
        }

        try {
            // FileOutputStream creates or truncates the target, so copyFile itself overwrites.
            // moveFile guards against this with its own existence check.
            outStream = new FileOutputStream(target);
        } catch (FileNotFoundException fnfe) {
            logger.error("copyFile: Output file cannot be written: " + target + " error: " + fnfe);
            try {
                inStream.close();
            } catch (IOException ioe) {
            }
            return false;
        } catch (SecurityException se) {
            logger.error("copyFile: No Java permission to access target: " + target +
                " error: " + se);
            try {
                inStream.close();
            } catch (IOException ioe) {
            }
            return false;
        }

        try {
            howmuch = inStream.read(buffer);
            while (howmuch != -1) {
                // Only howmuch bytes are written, because the last read usually fills just part of
                // the buffer.
                outStream.write(buffer, 0, howmuch);
                howmuch = inStream.read(buffer);
            }
        } catch (IOException ioe) {
            logger.error("copyFile: I/O error: " + ioe + " source=" + source +
                " target=" + target);
            try {
                inStream.close();
            } catch (IOException ioe2) {
            }
            try {
                outStream.close();
            } catch (IOException ioe2) {
            }
            return false;
        }

        try {
            inStream.close();
        } catch (IOException ioe) {
        }
        try {
            outStream.close();
        } catch (IOException ioe) {
        }
        return true;
    }

    /**
     * Rename a single file, if target does not exist.
     * Files must not be directories.
     *
     *@param  source    source file
     *@param  target    target file
     *@param  simulate  if true, don't do harm
     *@return True for success
     */
    public static boolean moveFile(File source, File target, boolean simulate) {
        String nodeId = null;

        // Both files are made absolute so that getParentFile below yields a directory. A bare name
        // such as "x.txt" would otherwise have a null parent and be rejected.
        if (!source.isAbsolute()) {
            source = source.getAbsoluteFile();
        }
        if (!target.isAbsolute()) {
            target = target.getAbsoluteFile();
        }

        try {
            // The URLs are built and discarded. They only serve as a check: if either file cannot
            // be converted, the method returns false.
            new OurURL(source.toURL());
        } catch (MalformedURLException mue) {
            logger.error("moveFile: Cannot create URL of source: " + source);
            return false;
        }

        try {
            new OurURL(target.toURL());
        } catch (MalformedURLException mue) {
            logger.error("moveFile: Cannot create URL of target: " + target);
            return false;
        }

        try {
            // All checks run before anything is touched, and the first failing one returns false.
            // Both parent directories must be writable, because a move removes an entry from one
            // directory and adds one to the other.
            File targetDir = target.getParentFile();
            if (targetDir == null || !targetDir.canWrite()) {
                logger.error("moveFile: target directory is not writeable, target: " + target);
                return false;
            }

            File sourceDir = source.getParentFile();
            if (sourceDir == null || !sourceDir.canWrite()) {
                logger.error("moveFile: source directory is not writeable, source: " + source);
                return false;
            }

            if (!source.exists()) {
                logger.error("moveFile: source does not exist: " + source);
                return false;
            }
            if (source.isDirectory()) {
                logger.error("moveFile: source is a directory: " + source);
                return false;
            }
            if (!source.canRead()) {
                logger.error("moveFile: source must be readable: " + source);
                return false;
            }
            // An existing target is never overwritten, so the copy fallback always starts from a
            // target that did not exist at this check.
            if (target.exists()) {
                logger.error("moveFile: Will not overwrite existing target: " + target);
                return false;
            }
            // A simulated move reports true only after every real precondition has passed. Its
            // result therefore predicts whether the checks would succeed.
            if (simulate) {
                logger.debug("moveFile simulation: " + source + " --> " + target);
                return true;
            }

            // renameTo can fail, for example across file systems. In that case the file is copied
            // instead and the source is removed afterwards.
            if (!source.renameTo(target)) {
                logger.debug("moveFile: Using copyFile...");
                // Rename failed, fall back to copying and deleting the source.
                try {
                    // createNewFile returns false if the target appeared after the exists check.
                    // The method then stops instead of letting copyFile overwrite that file.
                    if (!target.createNewFile()) {
                        logger.error("moveFile: Could not create target: " + target);
                        return false;
                    }
                } catch (IOException ioe) {
                    logger.error("moveFile: Could not create target: " + target + " error: " + ioe);
                    return false;
                }
                if (!copyFile(source, target)) {
                    return false;
                }

                // lastModified returns 0 when the time cannot be read. The target then keeps its
                // copy time and only a warning is logged.
                long whence = source.lastModified();
                if (whence == 0) {
                    logger.warn("moveFile: Timestamp unknown for source: " + source);
                } else {
                    if (!target.setLastModified(whence)) {
                        logger.warn("moveFile: Could not set target timestamp for: " + target);
                    }
                }
                // The method still returns true in this case, so source and target both exist
                // afterwards.
                if (!source.delete()) {
                    logger.warn(
                        "moveFile: Copy to target worked, but could not delete source: " + source);
                    // Don't return false, we should not regard this as an error
                }
            }
        } catch (SecurityException se) {
            // A SecurityException from any check or file operation above ends up here and yields
            // false.
            logger.error("moveFile: Java does not have permission to rename file: " + source +
                "  to  " + target);
            return false;
        }


        return true;
    }

    /**
     * Inform an Archive database of a changed location URI.
     *
     *@param  sourceURI         Source location
     *@param  targetURI         Target location
     *@param  simulate          If true, does absolutely nothing.
     *@param  aodbwr Target database
     *@return              True for success
     */
    public static boolean moveURI(URI sourceURI, URI targetURI, boolean simulate,
        ArchiveObjectsDBWrite aodbwr) {
        // Null arguments return false without any log message.
        if (aodbwr == null || sourceURI == null || targetURI == null) {
            return false;
        }

        if (!sourceURI.isAbsolute()) {
            logger.error(
                "moveURI: source URI is not absolute, must specify schema/protocol: " + sourceURI);
            return false;
        }
        if (!targetURI.isAbsolute()) {
            logger.error(
                "moveURI: target URI is not absolute, must specify schema/protocol: " + targetURI);
            return false;
        }

        // Both URIs are converted to the archive-roots table form first, so that the id lookup
        // compares against URLs as the database stores them.
        sourceURI = aodbwr.getArchiveRoots().inTableContext(sourceURI);
        targetURI = aodbwr.getArchiveRoots().inTableContext(targetURI);

        String nodeId = aodbwr.getObjectId(sourceURI);
        // An unknown source is logged only at debug level. moveURImulti expects some databases not
        // to hold the node and counts this as a plain failure.
        if (nodeId == null) {
            logger.debug("moveURI: Source is not known to database of " + aodbwr.getClass().
                toString() + ": " + sourceURI);
            return false;
        }

        try {
            // The target is rebuilt from its string before the simulate check, so a simulated move
            // also fails on a target that stringToURI rejects.
            targetURI = aodbwr.getArchiveRoots().stringToURI(targetURI.toString());
            if (simulate) {
                if (verbose) {
                    logger.debug("moveURI simulation: NodeId=" + nodeId + ", source=" + sourceURI +
                        " target=" + targetURI);
                }
                return true;
            }
            if (verbose) {
                logger.debug("moveURI: NodeId=" + nodeId + ", source=" + sourceURI + " target=" +
                    targetURI);
            }
            // Only this call changes the database, and simulation never reaches it.
            if (!aodbwr.moveArchiveObject(nodeId, targetURI)) {
                logger.error("moveURI: Could not update URL for node: " + nodeId + " target=" +
                    targetURI);
                return false;
            }
            return true;
        } catch (URISyntaxException use) {
            logger.error("moveURI: Could not update URL for node: not a valid URI: " + nodeId +
                " target=" + targetURI);
        } catch (UpdateInProgressException uipe) {
            logger.error(
                "moveURI: Could not update URL for node, update in progress: " + nodeId +
                      " target=" + targetURI);
        } catch (UnknownNodeException une) {
            logger.error(
                "moveURI: Unexpected database update error: Node unknown: " + nodeId + " target=" +
                      targetURI);
        }
        // Each of the three caught exceptions falls through to this single false result.
        return false;
    }

    /**
     * Change the file connection for all relevant databases.
     *
     *@param  sourceURI         Source location
     *@param  targetURI         Target location
     *@param  simulate           If true, does absolutely nothing.
     *@param  aodbWriters       List of ArchiveObjectsDBs to update - may be empty, but not null.
     *@return                   If true, the move was carried out everywhere.
     *  (For rollback purposes!)
     */
    public static boolean moveURImulti(URI sourceURI, URI targetURI, boolean simulate,
        Vector aodbWriters) {
        // movedOkay holds the writers that succeeded and becomes the writer list for the undo
        // call. Null entries are skipped and not counted in writers.
        Vector movedOkay = new Vector();
        int writers = 0;
        for (Enumeration aodbwrEnum = aodbWriters.elements(); aodbwrEnum.hasMoreElements(); ) {
            ArchiveObjectsDBWrite aodbwr = (ArchiveObjectsDBWrite) aodbwrEnum.nextElement();
            if (aodbwr != null) {
                if (moveURI(sourceURI, targetURI, simulate, aodbwr)) {
                    movedOkay.add(aodbwr);
                }
                writers++;
            }
        }

        int success = movedOkay.size();
        // An empty writer list also ends here: writers and success are both 0, so the result is
        // false. A null list, by contrast, throws on elements().
        if (success == 0) {
            logger.info("moveURImulti: File was not known to ANY database: " + targetURI);
            return false;
        }
        // For example, with 3 writers of which 2 succeed, the swapped call moves those 2 back and
        // false is returned either way. Each nested partial result recurses on a strictly smaller
        // set, so the recursion ends.
        if (success != writers) {
            if (simulate) {
                logger.warn("moveURImulti simulation: ONLY " + success + " OUT OF " + writers +
                    " databases now know " + targetURI);
            } else {
                logger.warn("moveURImulti: ONLY " + success + " OUT OF " + writers +
                    " databases now know " + targetURI);
            }
            if (!moveURImulti(targetURI, sourceURI, simulate, movedOkay)) {
                logger.warn("moveURImulti: Could not undo the move everywhere!");
            }
            // Return false, the move was only done partially
            return false;
        }
        // Full success is reported only at debug level and only while verbose is set.
        if (verbose) {
            if (simulate) {
                logger.debug(
                    "moveURImulti simulation: all " + writers + " databases now know " +
                          targetURI);
            } else {
                logger.debug(
                    "moveURImulti: all " + writers + " databases now know " + targetURI);
            }
        }
        return true;
    }
}
