package nl.zendatix.lat.dao.ldap;

import nl.zendatix.lat.core.LatService;

/**
 * Access to an LDAP directory.
 */
public interface LdapService extends LatService {
}
