/*
 * Unchecked, so callers need not declare it; it takes a message and, optionally, the underlying
 * cause.
 */
package nl.zendatix.lat.dbmgmt;

/**
 * A database update failed.
 */
public class UpdateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UpdateException(String msg) {
		super(msg);
	}

	public UpdateException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
