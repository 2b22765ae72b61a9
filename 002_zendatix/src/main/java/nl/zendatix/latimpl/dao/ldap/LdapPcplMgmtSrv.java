/*
 * Keeps user principals in the directory as entries below the base context, each named by a
 * relative DN "uid" plus the federated user ID. delete unbinds that name. add turns the user into
 * a DamlrPerson and rebinds it. save checks for an existing entry through lookup and then hands
 * the user on to add or update. Groups are rejected, with IllegalArgumentException from delete and
 * add and with NotImplementedException from save. All writes go through getBaseContext, so a base
 * DN has to be configured.
 */
package nl.zendatix.latimpl.dao.ldap;

import com.sun.jndi.ldap.LdapName;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.principal.LatGroup;
import nl.zendatix.lat.auth.principal.LatPrincipal;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.dao.ldap.LdapException;

import org.delaman.ldap.DamlrPerson;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class LdapPcplMgmtSrv extends LdapSrvJndiImpl {
	
	/**
	 * Attribute name used as the key of each user's relative DN.
	 */
	public static final String ATTB_USERID = "uid";

	/**
	 * deletes a certain principal (only users are supported)
	 * 
	 * @param pcpl the principal to be deleted
	 */
	protected void delete(LatPrincipal pcpl) {
		
		// Only LatUser instances are handled; any other principal type falls through to the
		// exception.
		if (pcpl instanceof LatUser) {
			delete((LatUser) pcpl);
			return;
		}
		
		throw new IllegalArgumentException(
		"delete ldap group is not implemented yet.");
	}
	
	private void delete(LatUser usr) {
		try {
			Name dn = getLdapDN(usr, false);
			// The name is relative (deep is false), so it is unbound from the base context.
			getBaseContext().unbind(dn);
		} catch (NamingException nE) {
			throw new LdapException(
			"failed to delete from ldap, user: " + usr, nE);
		}
	}
	
	private Name getLdapDN(LatPrincipal pcpl, boolean deep) {
		// A principal without a federated UID gives a null uid, which getLdapDN(String, boolean)
		// then checks.
		String uid = (pcpl.getFedUID() != null ? pcpl.getFedUID().getUserID() : null);
		return getLdapDN(uid, deep);
	}
	
	private Name getLdapDN(String uid, boolean deep) {
		
		// A uid that Text.empty reports as empty is rejected before any name is built.
		if (Text.empty(uid)) {
			throw new LdapException("invalid (no) UID");
		}
				
		try {
			StringBuffer uidDN = new StringBuffer(ATTB_USERID);
			// Text.append adds the uid to the buffer with "=" passed as the separator argument;
			// LdapName then parses the text and throws InvalidNameException if it is malformed.
			Text.append(uidDN, uid, "=");
			Name result = new LdapName(uidDN.toString());
			// deep appends the base DN's components through addAll; every caller in this class
			// passes false, so names stay relative to the base context.
			if (deep) {
				result.addAll(getBaseCtxDN());
			}
			return result;
		} catch (InvalidNameException inE) {
			throw new LdapException(
			"failed to create a valid ldap DN for user " + this, inE);
		}
	}
	
	/**
	 * Copies the user ID, federate ID, first name, surname and mail; usr.getFedUID() must be
	 * non-null or this throws NullPointerException.
	 */
	private DamlrPerson toPerson (LatUser usr) {
		
		DamlrPerson result = new DamlrPerson();

		// userID
		result.setUserID(usr.getFedUID().getUserID());
		
		// damlrPersonHostingInstitute
		result.setDamlrPersonHostingInstitute(usr.getFedUID().getFederateID());
		
		// givenName
		result.setGivenName(usr.getFirstName());
		
		// surname
		result.setSurname(usr.getName());
		
		// mail
		result.setMail(usr.getEmail());
		
		return result;
		
	}
	
	private void update (LatUser usr) {
		throw new NotImplementedException();
	}
	
	protected void save(LatPrincipal pcpl) {
		
		if (pcpl instanceof LatGroup) {
			throw new NotImplementedException();
		}
		
		LatUser src = (LatUser) pcpl;
		
		// The primitive result is boxed, and Boolean.valueOf(true) returns the Boolean.TRUE
		// instance, so this identity test matches exactly when exists returns true.
		if (exists(src) == Boolean.TRUE) { //usr.exists
			add(src);
		} else {
			update(src);
		}
	}
	
	private boolean exists(LatPrincipal pcpl) {
		// Any LdapException from lookup, such as a naming failure, propagates out of save.
		Attributes attbs = lookup(getLdapDN(pcpl, false));
		return attbs != null && attbs.size() > 0;
	}
	
	protected void add(LatPrincipal pcpl) {
		
		if (pcpl instanceof LatUser) {			
			add( (LatUser) pcpl);
			return;
		}
		
		throw new IllegalArgumentException(
		"add ldap group is not implemented yet.");
	}
	
	private void add(LatUser usr) {
		try {
			DamlrPerson damlrP = toPerson(usr);
			Name dn = getLdapDN(usr, false);
			// rebind replaces an object already bound at the name, or creates the binding if none
			// exists.
			getBaseContext().rebind(dn, damlrP);
		} catch (NamingException nE) {
			throw new LdapException(
			"failed to save to ldap, user: " + usr, nE);
		}
	}
}
