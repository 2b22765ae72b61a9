package nl.zendatix.lat.dao;

/**
 * Reading or writing the data source failed, or it does not hold what was asked for.
 */
public class DataSourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String msg) {
        super(msg);
    }

    public DataSourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
