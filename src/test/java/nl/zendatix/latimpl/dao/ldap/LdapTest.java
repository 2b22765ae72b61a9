/*
 * Runs an UnboundID in-memory directory on the loopback address, holding two people under PEOPLE
 * and accepting an admin bind. Against it, the test drives LdapPcplMgmtSrv through lookup, search,
 * add, save and delete, and it logs in through the Spring-wired IntegratedAuthenticationSrv. That
 * second service takes its directory settings from system properties, which are set inside that
 * test and cleared after the class.
 */
package nl.zendatix.latimpl.dao.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapName;

import nl.zendatix.lat.ams.authentication.impl.IntegratedAuthenticationSrv;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.dao.ldap.LdapException;
import nl.zendatix.latimpl.auth.principal.LatGroupImpl;
import nl.zendatix.latimpl.auth.principal.LatUserImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

public class LdapTest {

	/**
	 * Serves both as the service's base context and as the suffix of every user DN, so relative
	 * names like "uid=jdoe" resolve beneath it.
	 */
	static final String PEOPLE = "ou=people,dc=example,dc=org";
	static InMemoryDirectoryServer server;
	static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// Only this DN and password bind as admin; newSrv uses them, and reconnecting with "wrong"
		// has to fail.
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		// no schema: the standard one lacks damlrPerson
		cfg.setSchema(null);
		// Port 0 lets the system choose a free port, so the url is built from getListenPort only
		// after startListening.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
			"ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(cfg);
		server.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
		// The integrated login test relies on these passwords: pw1 for jdoe and master for boss,
		// the uid later named as ams.super.uid.
		server.add("dn: uid=jdoe," + PEOPLE, "objectClass: inetOrgPerson", "uid: jdoe",
			"cn: Jo Doe", "sn: Doe", "userPassword: pw1");
		server.add("dn: uid=boss," + PEOPLE, "objectClass: inetOrgPerson", "uid: boss",
			"cn: The Boss", "sn: Boss", "userPassword: master");
		server.startListening();
		url = "ldap://127.0.0.1:" + server.getListenPort();
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
		// These are set by integratedLoginAgainstDirectory and would otherwise leak into later
		// tests in the same JVM.
		System.clearProperty("ams.ldap.url");
		System.clearProperty("ams.ldap.user.suffix");
		System.clearProperty("ams.db.url");
		System.clearProperty("ams.super.uid");
	}

	/**
	 * Each test gets its own service, so a credential change in one test cannot affect another.
	 */
	private LdapPcplMgmtSrv newSrv() {
		LdapPcplMgmtSrv srv = new LdapPcplMgmtSrv();
		srv.setProviderUri(url);
		srv.setPrincipal("cn=admin");
		srv.setCredentials("secret");
		srv.setBaseCtxDn(PEOPLE);
		return srv;
	}

	@Test
	public void lookupAndSearch() throws Exception {
		LdapPcplMgmtSrv srv = newSrv();
		assertEquals("Doe", srv.lookup(new LdapName("uid=jdoe")).get("sn").get());
		// The true flag makes attribute ids case-insensitive.
		List<Attributes> found = srv.search(new BasicAttributes("cn", "Jo Doe", true));
		assertEquals(1, found.size());
		assertEquals("jdoe", found.get(0).get("uid").get());
		// A search without matches gives null, not an empty list.
		assertNull(srv.search(new BasicAttributes("cn", "Nobody", true)));
		try {
			srv.lookup(new LdapName("uid=nobody"));
			fail("found a missing entry");
		} catch (LdapException lE) {
			// expected
		}
		// The new password only takes effect on reconnect, which is where the failure must
		// surface.
		srv.setCredentials("wrong");
		try {
			srv.reconnect();
			fail("connected with a wrong password");
		} catch (LdapException lE) {
			// expected
		}
	}

	@Test
	public void addSaveAndDeleteUsers() throws Exception {
		LdapPcplMgmtSrv srv = newSrv();
		// The name "asmith@mpi" is split at "@": the part before it becomes the uid in the DN and
		// the part after it becomes damlrPersonHostingInstitute. A null mail leaves the attribute
		// out entirely.
		srv.add(new LatUserImpl(7, "asmith@mpi", "x", "Ann", "Smith", null));
		Entry entry = server.getEntry("uid=asmith," + PEOPLE);
		assertEquals("mpi", entry.getAttributeValue("damlrPersonHostingInstitute"));
		assertEquals("Ann", entry.getAttributeValue("givenName"));
		assertEquals("Smith", entry.getAttributeValue("sn"));
		assertEquals(null, entry.getAttributeValue("mail"));

		srv.save(new LatUserImpl(7, "asmith@mpi", "x", "Ann", "Smith", "ann@example.org"));
		assertEquals("ann@example.org",
			server.getEntry("uid=asmith," + PEOPLE).getAttributeValue("mail"));

		// Only the uid is needed to delete; the other fields may be null.
		srv.delete(new LatUserImpl(7, "asmith@mpi", null, null, null, null));
		assertNull(server.getEntry("uid=asmith," + PEOPLE));

		try {
			// save only updates an existing entry; an unknown user raises LdapException instead of
			// being created.
			srv.save(new LatUserImpl(8, "newbie", "x", "New", "Bie", null));
			fail("saved a user that is not in the directory");
		} catch (LdapException lE) {
			// expected
		}
		LatGroupImpl group = new LatGroupImpl(9, "staff");
		// Both lambdas must throw an unchecked exception, since Runnable allows no checked ones.
		// Here that is IllegalArgumentException for a group.
		for (Runnable op : new Runnable[] { () -> srv.add(group), () -> srv.delete(group) }) {
			try {
				op.run();
				fail("group accepted");
			} catch (IllegalArgumentException iaE) {
				// expected
			}
		}
		try {
			srv.save(group);
			fail("group saved");
		} catch (RuntimeException rE) {
			// Matched by simple name so the test does not depend on which library's
			// NotImplementedException is thrown.
			assertEquals("NotImplementedException", rE.getClass().getSimpleName());
		}
	}

	@Test
	public void integratedLoginAgainstDirectory() {
		// All four properties must be set before the bean factory reads spring-ams2-core.xml.
		System.setProperty("ams.ldap.url", url);
		System.setProperty("ams.ldap.user.suffix", "," + PEOPLE);
		System.setProperty("ams.db.url", "jdbc:postgresql://127.0.0.1:1/ams?user=postgres");
		System.setProperty("ams.super.uid", "boss");
		IntegratedAuthenticationSrv auth = (IntegratedAuthenticationSrv) new XmlBeanFactory(
			new ClassPathResource("spring-ams2-core.xml")).getBean("integratedAuthenticationSrv");

		auth.authenticate("jdoe", "pw1");
		// Also accepted for jdoe: "master" is the password of boss, the uid named by
		// ams.super.uid.
		auth.authenticate("jdoe", "master");
		// Wrong, empty and null passwords must all throw. The empty one matters because an LDAP
		// simple bind with an empty password counts as an unauthenticated bind, which a server may
		// accept.
		for (String pw : new String[] { "wrong", "", null }) {
			try {
				auth.authenticate("jdoe", pw);
				fail("logged in with password " + pw);
			} catch (AuthenticationException aE) {
				// expected
			}
		}
	}
}
