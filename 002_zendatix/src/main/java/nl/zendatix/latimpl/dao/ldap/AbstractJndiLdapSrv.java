/*
 * Holds the JNDI settings for one LDAP directory and opens the connection lazily. connect() builds
 * an environment from the context factory class, the provider URI and an optional principal and
 * credentials, and creates an InitialLdapContext. When a base DN is set, it then looks that DN up
 * and keeps the result as the base context. getContext prefers the base context, and lookup and
 * search run against it after checkConnection. reconnect clears both cached contexts so that the
 * next connect builds them again. Settings changed after a successful connect only take effect
 * after reconnect.
 */
package nl.zendatix.latimpl.dao.ldap;

import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import nl.zendatix.lat.dao.ldap.LdapException;
import nl.zendatix.latimpl.core.LatServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJndiLdapSrv extends LatServiceImpl {
	
	private static final Log LOG = LogFactory
			.getLog(AbstractJndiLdapSrv.class);
	
	private URI mProviderUri;
	private Name mPrincipal;
	private String mCredentials;
	/**
	 * Defaults to the JNDI LDAP provider that ships with the JDK; setInitalCtxFactory can replace
	 * it before connecting.
	 */
	private String mInitalCtxFactory = "com.sun.jndi.ldap.LdapCtxFactory";
	private Name mBaseCtxDN;
	/**
	 * Cached contexts. Without a base DN the base context stays null, so each connect() call opens
	 * a new initial context.
	 */
	private LdapContext mInitialContext;
	private LdapContext mBaseContext;
	
	/**
	 * @return the LdapContext 
	 */
	protected LdapContext connect() throws LdapException {
	
		try {
			// Rebuilds when either context is missing, and reuses both when both are present.
			if (mInitialContext == null || mBaseContext == null) {
		
				LOG.debug("connecting to ldap...");
				
				Hashtable<String, String> env = new Hashtable<String, String>();
				
				env.put(Context.INITIAL_CONTEXT_FACTORY, 
				getInitialCtxFactory());
	
				// A provider URI must be set before connecting; with none, calling toString() on
				// null throws NullPointerException.
				env.put(Context.PROVIDER_URL, 
				getProviderURI().toString());
	
				// Principal and credentials are added only when set, so without them the
				// environment carries no security entries.
				if (getPrinciPal() != null) {
					env.put(Context.SECURITY_PRINCIPAL, getPrinciPal().toString());
				}
	
				if (getCredentials() != null) {
					env.put(Context.SECURITY_CREDENTIALS, getCredentials());
				}
	
				/* A null is passed for the Controls argument since the 
				 * request controls argument is not needed. */
	
				setInitialContext(new InitialLdapContext(env, null));
	
				if (getBaseCtxDN() != null) {
					// The base DN is resolved relative to the initial context, and the object
					// found must be an LdapContext or the cast fails.
					setBaseContext((LdapContext) mInitialContext.lookup(getBaseCtxDN()));
				}
			}
		} catch (NamingException nE) {
			throw new LdapException(nE);
		}
		
		return getContext();
	}
	
	public LdapContext getContext () {
		// Operations run relative to the base DN when one was configured, otherwise relative to
		// the provider URL's context.
		return (mBaseContext != null ? mBaseContext : mInitialContext);
	}
	
	private void checkConnection () {
		// Connects only when no context exists yet; an LdapException thrown by connect propagates
		// to the caller.
		if (getContext() == null) {
			if (connect() == null) {
				throw new LdapException("no connection / no valid context");
			}
		}
	}
	
	/**
	 * @return the LdapContext 
	 */
	protected LdapContext reconnect () throws LdapException {
		
		// Nulling both contexts makes the null test in connect() true, forcing a fresh connection.
		this.setInitialContext(null);
		this.setBaseContext(null);
		
		return connect();
	}

	public Attributes lookup (Name target) throws LdapException {
		
		checkConnection();
		
		try {
			
			Context connCtx = (Context) getContext();
			
			// The target name is resolved relative to the current context; reading attributes with
			// an empty name returns those of the found entry itself.
			LdapContext resultCtx = (LdapContext) connCtx.lookup(target);
			
			Attributes result = resultCtx.getAttributes("");
			
			return result;
		
		} catch (NamingException nE) {
			throw new LdapException(nE);
		}
	}
	
	public List<Attributes> search (Attributes matchConds) 
	throws LdapException {
		
		checkConnection();
				
		try {
			LdapContext connCtx = (LdapContext) getContext();
			
			// An empty name searches the current context itself for entries that carry all the
			// given attributes.
			NamingEnumeration searchNE = connCtx.search("", matchConds);
			
			// No hits yields null rather than an empty list, so callers must test for null.
			if (!searchNE.hasMore()) {
				return null;
			}
			
			List<Attributes> result = new Vector<Attributes>();
			
			while (searchNE.hasMore()) {
			    
				SearchResult sRes = (SearchResult) searchNE.next();

				Attributes sAttbs = sRes.getAttributes();
			    
				// Only the attributes are kept; the names of the matching entries are dropped.
				result.add(sAttbs);
				
			}
			
			return result;
		
		} catch (NamingException nE) {
			throw new LdapException(nE);
		}
	}
	
	public String getCredentials() {
		return this.mCredentials;
	}
	public void setCredentials(String credentials) {
		this.mCredentials = credentials;
	}
	public Name getPrinciPal() {
		return this.mPrincipal;
	}
	public void setPrinciPal(Name principal) {
		this.mPrincipal = principal;
	}
	public URI getProviderURI () {
		return this.mProviderUri;
	}
	public void setProviderURI (URI uri) {
		this.mProviderUri = uri;
	}
	public String getInitialCtxFactory() {
		return this.mInitalCtxFactory;
	}
	public void setInitalCtxFactory(String initalCtxFactory) {
		this.mInitalCtxFactory = initalCtxFactory;
	}
	public Name getBaseCtxDN () {
		return this.mBaseCtxDN;
	}
	public void setBaseCtxDN (Name baseDN) {
		this.mBaseCtxDN = baseDN;
	}
	public LdapContext getInitialContext() throws LdapException {
		// Connects on first use; when no base DN is set, later calls reconnect again because
		// connect also checks the base context.
		if (this.mInitialContext == null) {
			connect();
		}
		return this.mInitialContext;
	}
	private void setInitialContext(LdapContext initialContext) {
		this.mInitialContext = initialContext;
	}
	public LdapContext getBaseContext() throws LdapException {
		// Without a configured base DN this still returns null after connecting.
		if (this.mBaseContext == null) {
			connect();
		}
		return this.mBaseContext;
	}
	private void setBaseContext(LdapContext baseContext) {
		this.mBaseContext = baseContext;
	}
}
