package nl.zendatix.corpusstructure;

/**
 * The database is locked by an update (crawl) in progress.
 */
public class UpdateInProgressException extends RuntimeException {

    public UpdateInProgressException(String message) {
        super(message);
    }
}
