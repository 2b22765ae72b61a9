/*
 * Stand-in for lana.auth.ArchiveUserAuthAPI of the DAMLR LDAP authentication library, which no
 * package registry serves. A login is a simple LDAP bind through JNDI as the user's entry
 * (userPrefix + uid + userSuffix, e.g. "uid=" + uid + ",ou=people,dc=example,dc=org") at the
 * provider URL; a refused bind throws AuthenticationException.
 */
package lana.auth;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class ArchiveUserAuthAPI {

	private String mProviderUrl;
	private String mUserPrefix = "uid=";
	private String mUserSuffix = "";

	public boolean authenticate(String uid, String passwd) throws AuthenticationException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, mProviderUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, mUserPrefix + uid + mUserSuffix);
		env.put(Context.SECURITY_CREDENTIALS, passwd);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (NamingException nE) {
			throw new AuthenticationException("ldap login failed for " + uid, nE);
		}
	}

	public void setProviderUrl(String url) {
		mProviderUrl = url;
	}

	public void setUserPrefix(String prefix) {
		mUserPrefix = prefix;
	}

	public void setUserSuffix(String suffix) {
		mUserSuffix = suffix;
	}
}
