/*
 * Exposes the typed connection settings of the abstract service as strings for LdapService. Each
 * setter parses its input into a URI or an LdapName and wraps a parse failure in LdapException.
 * Each getter returns the string form, or null when the value is unset.
 */
package nl.zendatix.latimpl.dao.ldap;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import nl.zendatix.lat.dao.ldap.LdapException;
import nl.zendatix.lat.dao.ldap.LdapService;

public class LdapSrvJndiImpl extends AbstractJndiLdapSrv
implements LdapService {

	public void setProviderUri(String url) {
		try {
			// new URI(null) throws NullPointerException, which is not wrapped like
			// URISyntaxException.
			this.setProviderURI(new URI(url));
		} catch (URISyntaxException usE) {
			throw new LdapException("failed to init ldap URI " + url, usE);
		}
	}
	
	public String getProviderUri () {
		return (this.getProviderURI() != null ? this.getProviderURI().toString() : null);
	}
	
	public void setBaseCtxDn (String dn) {
		try {
			// Parses with javax.naming.ldap.LdapName; an empty string gives an empty name, which
			// connect still passes to lookup.
			this.setBaseCtxDN(new LdapName(dn));
		} catch (InvalidNameException inE) {
			throw new LdapException("failed to set base context DN " + dn, inE);
		}
	}
	
	public String getBaseCtxDn () {
		return (this.getBaseCtxDN() != null ? this.getBaseCtxDN().toString() : null);
	}
	
	public void setPrincipal (String principal) {
		try {
			// The principal is stored as a Name and turned back into a string when connect builds
			// the environment.
			this.setPrinciPal(new LdapName(principal));
		} catch (InvalidNameException inE) {
			throw new LdapException("failed to set ldap principal to " + principal, inE);			
		}
	}
	
	public String getPrincipal () {
		return (this.getPrinciPal() != null ? this.getPrinciPal().toString() : null);
	}
}
