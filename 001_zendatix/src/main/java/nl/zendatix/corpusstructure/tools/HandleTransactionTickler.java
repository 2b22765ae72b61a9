/*
 * Command-line tool that opens the Handle transaction log for the data directory given as the
 * first argument. It then reads stdin line by line and records each line that looks like a Handle
 * as updated. When input ends, it syncs, shuts down and closes the log writer.
 */
package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import nl.zendatix.corpusstructure.PushTransactionsHS;

/**
 * Special program to handle Handles. Reads Handles, one per line, from stdin,
 * and adds them to the Handle transaction log.
 **/
public class HandleTransactionTickler {
    public static void main(String args[]) {
        System.out.println("HandleTransactionTickler: Provide Handle data directory as command line arg,");
        System.out.println("Then feed Handles, one per line, to stdin, to mark them for re-mirroring");
        String hsConfigDataDir = args[0];
        System.out.println("Using the transaction log for data directory: " + hsConfigDataDir);

        PushTransactionsHS txnWriter = null;
        try {
            txnWriter = new PushTransactionsHS(new File(hsConfigDataDir), false);
        } catch (IOException ioe) {
            System.out.println("Cannot open transaction log, giving up: " + ioe);
            return;
        }
        System.out.println("Transaction log opened, now scanning stdin for Handles, one per line...");

        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            String name = scanner.nextLine().trim();
            // A line counts as a Handle only if, after trimming, it has a slash after at least one
            // character; " 123/abc " is accepted, while "/abc" and blank lines are skipped
            // silently.
            if (name.length() > 0 && name.indexOf('/') > 0) {
                try {
                    txnWriter.handleUpdated(name);
                    System.out.println("Added transaction log item to mark Handle '" + name + "' as changed.");
                } catch (IOException ioe) {
                    // A failed line is reported, and reading goes on with the next one.
                    System.out.println("Failed to add transaction log item for '" + name + "' exception: " + ioe);
                }
            }
        }

        System.out.println("Done, closing Handle transaction log files.");
        try {
            // Sync runs first; a sync failure is printed, but shutdown and close still run.
            txnWriter.sync();
        } catch (IOException ioe) {
            System.out.println("Transaction log writer sync failed: " + ioe);
        }
        txnWriter.shutdown();
        txnWriter.close();
        scanner.close();
        System.out.println("Files closed, transaction log update complete.");
    }
}
