/*
 * Stand-in for lana.auth.AuthenticationException of the DAMLR LDAP authentication library,
 * which no package registry serves: a login was refused.
 */
package lana.auth;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
