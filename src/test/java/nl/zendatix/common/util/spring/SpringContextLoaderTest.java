/*
 * These tests load a Spring context file through SpringContextLoader and read the Kerberos and
 * LDAP JNDI resource beans back. Before init, getBean throws NullPointerException, so init must
 * run first. init takes a semicolon-separated list of files, here naming the same file twice, and
 * the beans still resolve.
 */
package nl.zendatix.common.util.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import nl.zendatix.common.catalina.KerberosJndiResource;
import nl.zendatix.common.catalina.LdapJndiResource;

import org.junit.Test;

public class SpringContextLoaderTest {

	@Test
	public void loadsJndiResourceBeans() {
		SpringContextLoader loader = new SpringContextLoader();
		assertFalse(loader.isInitialized());
		try {
			loader.getBean("ldap");
			throw new AssertionError("bean served before init");
		} catch (NullPointerException npE) {
			// expected
		}
		loader.init("ldapmail-ctx.xml; ldapmail-ctx.xml");
		KerberosJndiResource krb = (KerberosJndiResource) loader.getBean("kerberos");
		assertEquals("EXAMPLE.ORG", krb.getRealm());
		assertEquals(krb.getClass().getName() + ":[kdc: kdc.example.org],[realm: EXAMPLE.ORG].",
			krb.toString());
		LdapJndiResource ldap = (LdapJndiResource) loader.getBean("ldap");
		assertEquals(",ou=people,dc=example,dc=org", ldap.getUserSuffix());
	}
}
