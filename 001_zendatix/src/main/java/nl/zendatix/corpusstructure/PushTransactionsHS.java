package nl.zendatix.corpusstructure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import net.cnri.util.StreamTable;
import net.handle.hdllib.GsonUtility;
import net.handle.hdllib.Transaction;
import net.handle.hdllib.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the transaction log in a Handle Server data directory, so that the server (which must use
 * read_only_txn_queue) and its mirrors learn of handles changed directly in its storage.
 * The log is the folder "txns" of the data directory: "txn_queue" holds one Transaction per line
 * in the JSON form of net.handle.hdllib.GsonUtility, with ids going on from the last line;
 * "txn_status.dct" holds the id and date of the last transaction, updated by sync.
 */
public class PushTransactionsHS {

    private static Logger logger = LoggerFactory.getLogger(PushTransactionsHS.class.getName());
    private File txnDir = null;
    private BufferedWriter queue = null;
    private FileOutputStream queueStream = null;
    private long lastTxnId = 0;
    private long lastDate = 0;

    /**
     * Opens the transaction log of a handle server.
     * @param dataDir the existing data directory of the handle server
     * @param unused always false at the callers; it changes nothing
     * @throws IOException if the data directory or the log cannot be used
     */
    public PushTransactionsHS(File dataDir, boolean unused) throws IOException {
        if (!dataDir.isDirectory()) {
            throw new IOException("Not a Handle Server data directory: " + dataDir);
        }
        txnDir = new File(dataDir, "txns");
        if (!txnDir.isDirectory() && !txnDir.mkdir()) {
            throw new IOException("Cannot create transaction log directory: " + txnDir);
        }
        File queueFile = new File(txnDir, "txn_queue");
        if (queueFile.exists()) {
            String line, last = null;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(queueFile), StandardCharsets.UTF_8))) {
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        last = line;
                    }
                }
            }
            if (last != null) {
                Transaction txn = GsonUtility.getGson().fromJson(last, Transaction.class);
                lastTxnId = txn.txnId;
                lastDate = txn.date;
            }
        }
        queueStream = new FileOutputStream(queueFile, true);
        queue = new BufferedWriter(new OutputStreamWriter(queueStream, StandardCharsets.UTF_8));
        logger.debug("Transaction log " + queueFile + " opened after transaction " + lastTxnId);
    }

    /**
     * Logs that a handle was created.
     * @param handle the handle name, prefix/suffix
     * @throws IOException if the log cannot be written
     */
    public void handleCreated(String handle) throws IOException {
        addTransaction(handle, Transaction.ACTION_CREATE_HANDLE);
    }

    /**
     * Logs that the values of a handle changed.
     * @param handle the handle name, prefix/suffix
     * @throws IOException if the log cannot be written
     */
    public void handleUpdated(String handle) throws IOException {
        addTransaction(handle, Transaction.ACTION_UPDATE_HANDLE);
    }

    private synchronized void addTransaction(String handle, byte action) throws IOException {
        if (queue == null) {
            throw new IOException("Transaction log is closed");
        }
        lastDate = System.currentTimeMillis();
        Transaction txn = new Transaction(++lastTxnId, Util.encodeString(handle), action, lastDate);
        queue.write(GsonUtility.getGson().toJson(txn));
        queue.newLine();
    }

    /**
     * Writes all logged transactions to disk and records the last one in the status file.
     * @throws IOException if the log or the status file cannot be written
     */
    public synchronized void sync() throws IOException {
        if (queue == null) {
            throw new IOException("Transaction log is closed");
        }
        queue.flush();
        queueStream.getFD().sync();
        StreamTable status = new StreamTable();
        status.put("last_txn_id", lastTxnId);
        status.put("last_date", lastDate);
        status.writeToFile(new File(txnDir, "txn_status.dct"));
    }

    /**
     * Syncs the log; a failure is logged.
     */
    public void shutdown() {
        try {
            sync();
        } catch (IOException ioe) {
            logger.error("Could not sync the transaction log: " + ioe);
        }
    }

    /**
     * Closes the log; later transactions throw IOException.
     */
    public synchronized void close() {
        if (queue == null) {
            return;
        }
        try {
            queue.close();
        } catch (IOException ioe) {
            logger.error("Could not close the transaction log: " + ioe);
        }
        queue = null;
    }
}
