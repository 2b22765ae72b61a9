package nl.zendatix.corpusstructure;

/**
 * A node id (or URL) that the database does not know.
 */
public class UnknownNodeException extends RuntimeException {

    public UnknownNodeException(String message) {
        super(message);
    }
}
