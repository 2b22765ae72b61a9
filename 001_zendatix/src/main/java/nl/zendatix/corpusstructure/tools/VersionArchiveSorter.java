package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.zendatix.corpusstructure.ArchiveObjectsDBWrite;
import nl.zendatix.corpusstructure.ArchiveObjectsDBWriteImpl;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.util.OurURL;

/**
 * Class for sorting versioned archive objects/data into subdirectories
 * based on the year and month of the file last modified date.
 *
 * This class deals with bringing real, physical versioned archive objects
 * per year/month subdirectories to allow a more convenient sub-archive
 * management without resolving 10k files in a single directory.
 * It needs access to the corpusstructure DB.
 *
 */
public class VersionArchiveSorter
{
    File mainDirectory = null;
    /**
     * May stay null. Every DB step in sortOne is then skipped, and files are moved without their
     * records being updated.
     */
    ArchiveObjectsDBWrite aodbwr = null;


    private static void logs(String what) {
      System.out.println(what);
    }

    private void log(String what) {
      System.out.println(what);
    }




    /**
     * Constructor. Main directory is final and 
     * DB is final if not null.
     */
    public VersionArchiveSorter(File dir, ArchiveObjectsDBWrite ao) {

        // Nothing is checked here. A dir that is not a readable directory makes listFiles return
        // null, so sortFiles throws.
        mainDirectory = dir;
        aodbwr = ao;
    }




    /**
     * Try to sort all (readable and) _directly_ included files in this dir.
     * Files get moved into a year-month subdirectory, with a v$nodeID__.
     * prefix added if it is missing, and with an updated DB if we have
     * one available.
     *
     * Needs write-acess to rename the file as well as the viewing directory.
     *
     * In simulation mode this is tuned down to no access to
     * remove/rename/change anything.
     */
    public void sortFiles(boolean sim) {

      File[] allFiles = mainDirectory.listFiles();
      // listFiles returns null for a non-directory or on an I/O error, and that case throws the
      // same exception as a non-writeable directory outside simulation.
      if (allFiles == null || !(sim || mainDirectory.canWrite())) {

          /**
           * Abort if we cannot write there.
           */
          throw new IllegalArgumentException("Directory must be writeable if non-simulation mode");
      }
      if (allFiles.length == 0) {

          /**
           * Will not even log on empty dirs.
           */
          return;
      }

      // Only direct entries are listed, so files already moved into year-month subdirectories are
      // never seen again. An NPE from one file is logged and the loop goes on with the next.
      for (int i = 0 ; i < allFiles.length ; i++) {
          File oneFile = allFiles[i];

          if (oneFile.isDirectory()) {

              /**
               * Do not look for directories.
               */
              continue;

          } else if (!oneFile.canRead()) {

              /**
               * Skip a not-readable file entry but logit.
               */
              log ("Skipped unreadable file: " + oneFile.getName());
              continue;

          } else try {

              /**
               * Try sorting one file.
               */
              sortOne(oneFile, sim);

          } catch (NullPointerException npe) {

              /**
               * Catch one _unknown_ NPE and find out where this is coming from.
               * All known aspects are extra-cared about with "if".
               */
              log("Got null pointer while processing: " + oneFile);
            }
         }

         /**
          * Do nothing more.
          */
         return;
    }


    /**
     * Try to sort the given file.
     * We will take the last_modified date of the oneFile
     * to construct a new target sub-directory name (locally).
     * We expect the oneFile to be readable.
     *
     * We will now also check for a versioning prefix and
     * retain that while moving into a new versioning sub-dir.
     *
     * We will fix existing DB records for oneFile within aodbwr, if existing.
     * We will fix the last_modified date according to the before state.
     */
    private void sortOne(File oneFile, boolean simulate) {


        String nodeId = null;
        String basename = oneFile.getName();
        String targetname = basename;
        String targetDirName = null;
        File targetFile = null;
        File subDir = null;
        int month, year;

        /***
         * First query the DB if available.
         */
        try {
            // The URL is built even without a DB, so a MalformedURLException skips the file in
            // either mode.
            OurURL fileURL = new OurURL(oneFile.getAbsoluteFile().toURL());

            /**
             * Only if DB. You know what you are doing if you don't have one!
             */
            if (aodbwr != null)
                nodeId = aodbwr.getObjectId(fileURL);

        } catch (MalformedURLException mue) {

            /**
             * No file, no name, no winning or losing.
             * We cancel the whole thing here.
             */
            log ("Bad file name: " + oneFile + " Exception: " + mue);
            return;
        }

        /**
         * Determine if we need to fix the name order.
         *
         */
        if (nodeId != null) {

            /**
             * We have a node ID to play with.
             * If there is no (another) prefix of exactly this value,
             * extend the target name to include the prefix at front.
             */
            String nodeprefix = "v" + NodeIdUtils.TOINT(nodeId) + "__.";

            // Only this exact prefix counts. A name that starts with another node's prefix still
            // gets this one put in front.
            if (!basename.startsWith(nodeprefix))
                targetname = nodeprefix + basename;
        }

        /**
         * Now determine the date when this file was last modified.
         * This is used to create a target sub-directory name.
         * Cannot be queried from DB (yet).
         */
        long when = oneFile.lastModified();
        // GregorianCalendar uses the default time zone, so the year-month is taken in local time.
        Calendar whenCal = new GregorianCalendar();

        whenCal.setTimeInMillis(when);

        /**
         * Turn this into an int constructing the name.
         * +1 since the month is 0-based.
         */
        month = 1 + whenCal.get(Calendar.MONTH) - 0;
        // A MONTH value of 2 gives month 3, so the directory name ends in "-03". The zero padding
        // keeps names sorting in date order.
        year = whenCal.get(Calendar.YEAR);

        /**
         * Target directory name.
         */
        targetDirName = "" + year + "-" + (month < 10 ? "0" : "") + month;

        /**
         * Prepare to move the file into the target dir.
         */
        subDir = new File(oneFile.getParentFile(), targetDirName);

        /**
         * And make that target directory, if it does not exist.
         */
        if (!simulate && !subDir.isDirectory()) {
            // mkdir creates only one level. That is enough because the parent is the directory
            // being sorted.
            boolean mkdirOk = subDir.mkdir();

            // Even a successful mkdir is rechecked, so that an existing non-directory of that name
            // or a read-only directory stops this file.
            if (!mkdirOk || !subDir.isDirectory() || !subDir.canWrite()) {

                /**
                 * Well, that did fail.
                 */
                log("Cannot make or write directory: " + subDir);
                return;
            }
         }

         /**
          * And finally try to move the file there.
          */
          targetFile = new File(subDir, targetname);

          // In simulation targetFile stays set, so the DB block below only logs the update it
          // would make.
          if (simulate)
              log("Would have moved file to: " + targetDirName + "/" + targetname);

          else  if (oneFile.renameTo(targetFile)) {
              // The directory was chosen from lastModified, so the timestamp is put back to keep
              // the file consistent with its year-month directory.
              log("Moved file to: " + targetDirName + "/" + targetname);

              /**
               * Restore the original last modification date.
               */
              if (!targetFile.setLastModified(when))
                  log ("Failed to change timestamp for: " + targetFile);

          } else {

              /**
               * Move failed, so there is nothing to update in the DB.
               */
              log("Failed to move file to: " + targetDirName + "/" + targetname);
              // null marks the failed move so that the DB record keeps pointing at the old
              // location.
              targetFile = null;
          }

          /**
           * Finally change the all-important DB if we manged to move
           * the new file and link to it. Otherwise (and without a DB
           * and a nodeID) this does nothing; in simulation mode it only logs.
           * Also, the URID links would go mad without DB here.
           */
          if (targetFile != null && aodbwr != null && nodeId != null) {

              /**
               * Convert to context URI for the DB.
               */
              URI targetURI = aodbwr.getArchiveRoots().inTableContext(targetFile.toURI());

              // Runs only with a DB and a node id. Files unknown to the DB are moved without any
              // record change.
              if (simulate)
                  log("Would have updated DB " + nodeId + " to: " + targetURI);

              else if (aodbwr.moveArchiveObject(nodeId, targetURI))
                  log("Updated DB " + nodeId + " to: " + targetURI);

              else
                  log("Failed to update DB " + nodeId + " to: " + targetURI);
          }

          /**
           * Done sorting.
           * May have been no-op at this stage but that is fine.
           */
    }



    /**
     * Main function, tries to sort the single directory specified as
     * argument if it exists or aborts otherwise.
     * The directory must be absolute.
     *
     * Additionally accepts credentials to access to corpusstructure database,
     * specifying JDBC-URL, db-user and db-password, in this order.
     * Also you may specify only a single 'nodb' as a second argument
     * to skip using a database and avoid updating links properly!
     *
     * Runs in simulation mode if the directory is not writeable.
     * Without any DB arguments, files are moved without updating the DB
     * after a waiting period.
     */
    public static void main(String[] args) {

      File dir = null;
      ArchiveObjectsDBWrite aodbwr = null;
      boolean simulate = false;

      /**
       * Require absolute sandbox directoy.
       */
      if (args.length < 1 || !(args[0].startsWith("/"))) {

          // This first check only looks for a leading slash. isAbsolute is checked again once the
          // File exists.
          logs ("First argument must be an absolute directory");
          return;
      }

      /**
       * First try to find out if we should use a DB and if we can open it.
       */
      if (args.length == 2 && args[1].equals("nodb")) {

          /**
           * Avoid opening it but work without DB.
           */
          aodbwr = null;

      } else if (args.length > 1) {

          // Any second argument other than a lone 'nodb' needs exactly four arguments: dir,
          // JDBC-URL, user and pass.
          if (args.length != 4 || !(args[1].startsWith("jdbc:"))) {

              /**
               * Wrong number or kind of arguments.
               */
              logs ("Further arguments must be JDBC-URL user pass");
              logs ("To skip DB access, use 'nodb' as second argument.");
              logs ("Without DB access, URID links could break!");
              logs ("Use '-' as pass argument if there is no password.");
              return;
          }

          // '-' stands for no password and is passed on as null.
          if (args[3].equals("-"))
              args[3] = null;

          /**
           * Only now try to process and open that DB.
           */
          aodbwr = new ArchiveObjectsDBWriteImpl(args[1], false, args[2], args[3]);

          /**
           * Even if we abort now it did not change anything yet.
           */
          if (aodbwr == null || !aodbwr.canWrite()) {

              /**
               * I can write the log but not this DB.
               */
              logs ("Failed to open DB for writing");
              return;
          }
      }

      dir = new File(args[0]);

      // Open checks of the DB happen before this, so a bad directory is reported only after the DB
      // is opened.
      if (dir != null && dir.isDirectory() && dir.canRead() && dir.isAbsolute()) {

          /**
           * Create the sorter for this directory.
           */
          VersionArchiveSorter me = new VersionArchiveSorter(dir, aodbwr);


          /**
           * Enter simulation mode if the directory is not writeable.
           */
          if (!dir.canWrite()) {

              // Simulation is never chosen by argument, only when the directory is not writeable.
              // sortFiles then skips its write check.
              logs ("Warning: Simulation mode, directory not writeable!");

              simulate = true;
          }


          // The pause applies only when files will really move and no record will follow them.
          if (!simulate && aodbwr == null) {

            /**
             * This is a special treath. We give us time to hit ctrl-c if we get paranoic.
             */
            logs ("Please do always use a DB unless you are in simulation mode!");
            logs ("No DB, no simulation mode: If you want to abort, do it now.");

            // 60000 ms gives 60 seconds to press ctrl-c. The loop keeps rewriting one line with
            // '\r' until then.
            long whence = System.currentTimeMillis() + 60000;

            while (System.currentTimeMillis() < whence) 
                System.out.print("Will continue in " + (whence - System.currentTimeMillis()) + " msec\r");

            logs ("Continuing without DB!");
          }

          /**
           * Does movements if not explicitly instructed not to do this.
           */
          me.sortFiles(simulate);

      } else {
         logs("No readable absolute directory specified");
         return;
      }

      /**
       * This is our final abort point related to a DB if we had one.
       */
      if (aodbwr != null) {

          // close comes before shutdown, and both run only when a DB was opened.
          aodbwr.close();
          aodbwr.shutdown();
      }

      logs("Done with sorting");
    }
}
