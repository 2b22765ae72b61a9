/*
 * Unchecked, so callers need not declare it; it is built from a message, an underlying cause, or
 * both.
 */
package nl.zendatix.lat.dao.ldap;

/**
 * An LDAP directory operation failed.
 */
public class LdapException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LdapException(String msg) {
		super(msg);
	}

	public LdapException(Throwable cause) {
		super(cause);
	}

	public LdapException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
