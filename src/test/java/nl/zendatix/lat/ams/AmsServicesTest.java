/*
 * Tests the access-management beans defined in spring-ams2-core.xml against a PostgreSQL database
 * built for this class. setUp creates and seeds the database and sets the ams.* system properties
 * before building the bean factory. tearDown destroys the singletons and then drops the database,
 * clears the properties and deletes the RuleImport files. The tests cover password and super-user
 * authentication, SSO sessions, license acceptance through the adapters, and rule and license
 * import. The static helpers are package-visible, so other tests can build their own database and
 * RuleImport the same way.
 */
package nl.zendatix.lat.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import nl.zendatix.archiving.corpusstructure.adapter.ams.AmsAuthorizationServiceAdapter;
import nl.zendatix.archiving.corpusstructure.adapter.ams.AmsLicenseServiceAdapter;
import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsLicense;
import nl.zendatix.lat.ams.authentication.impl.IntegratedAuthenticationSrv;
import nl.zendatix.lat.ams.authentication.impl.SsoSrv;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.ams.service.LicenseService;
import nl.zendatix.lat.ams.xmlrpc.ruleImport.impl.RuleImport;
import nl.zendatix.lat.auth.authentication.AuthenticationException;
import nl.zendatix.lat.auth.authorization.AuthorizationService;
import nl.zendatix.lat.auth.federation.FedUID;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.fabric.FabricService;
import nl.zendatix.latimpl.fabric.NodeIDImpl;

import org.apache.commons.codec.digest.Crypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * The access-management services as spring-ams2-core.xml wires them, over a database of their own.
 */
@SuppressWarnings("deprecation")
public class AmsServicesTest {

    static final String PG = "jdbc:postgresql://" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "5432") + "/";
    static final String USER = "?user=" + env("PGUSER", "postgres");

    private static String db;
    private static XmlBeanFactory beans;

    static String env(String name, String def) {
        String v = System.getenv(name);
        // An empty variable is used as it stands, not replaced by the default.
        return v == null ? def : v;
    }

    /**
     * Creates a database with the ams schema, users admin (0, super user), jdoe (1), locked (2), group staff (3),
     * nodes 1 and 2, licenses 1 (enabled) and 2 (disabled), rules 1 and 2; points ams.db.url at it.
     */
    static String createDb(String prefix) throws Exception {
        // nanoTime keeps database names apart between runs and classes.
        String name = prefix + "_" + System.nanoTime();
        sql("postgres", "CREATE DATABASE " + name);
        try (InputStream in = AmsServicesTest.class.getResourceAsStream("/ams.sql")) {
            sql(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // adminpw uses a "$6$" (SHA-512) crypt hash and secret a "$1$" (MD5) one, so
        // authentication is exercised on both formats. locked has a NULL password, and staff is a
        // group row.
        sql(name, "INSERT INTO principal (id, uid, passwd, first_name, name) VALUES (0, 'admin', '"
                + Crypt.crypt("adminpw", "$6$abc") + "', 'Ad', 'Min'), (1, 'jdoe', '" + Crypt.crypt("secret", "$1$xy")
                + "', 'John', 'Doe'), (2, 'locked', NULL, NULL, NULL);"
                + "INSERT INTO principal (id, uid, is_group) VALUES (3, 'staff', true);"
                + "INSERT INTO node VALUES (1), (2);"
                + "INSERT INTO license (id, name, label, file, sequence, disabled) VALUES"
                + " (1, 'cc', 'CC BY', 'cc.html', 1, NULL), (2, 'old', 'Old', 'old.html', 2, now());"
                + "INSERT INTO rule VALUES (1, 'read'), (2, 'write')");
        // Set after the data exist, so beans that open the database see the seeded rows.
        System.setProperty("ams.db.url", PG + name + USER);
        System.setProperty("ams.license.url", "http://localhost/lic/");
        System.setProperty("ams.super.uid", "admin");
        return name;
    }

    static void sql(String dbName, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(PG + dbName + USER); Statement st = c.createStatement()) {
            // One execute may hold several statements separated by semicolons, as the seed does.
            st.execute(sql);
        }
    }

    /**
     * where follows FROM directly, so it can be a table, a join or a table with a WHERE clause,
     * e.g. "node_license".
     */
    static int count(String dbName, String where) throws Exception {
        try (Connection c = DriverManager.getConnection(PG + dbName + USER); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) FROM " + where)) {
            // count(*) always returns exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        db = createDb("ams_services");
        // XmlBeanFactory is deprecated, hence the class-level SuppressWarnings.
        beans = new XmlBeanFactory(new ClassPathResource("spring-ams2-core.xml"));
    }

    /** drops the database, the settings and the copies RuleImport keeps of imported XML */
    static void dropDb(String name) throws Exception {
        // FORCE ends the connections the beans may still hold.
        sql("postgres", "DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        for (String p : new String[] { "ams.db.url", "ams.license.url", "ams.super.uid", "ams.port" }) {
            System.clearProperty(p);
        }
        // Deletes every /tmp entry whose name starts with receivedXml.
        for (File f : new File("/tmp").listFiles((d, n) -> n.startsWith("receivedXml"))) {
            f.delete();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Done before the drop so the singleton beans are torn down first.
        beans.destroySingletons();
        dropDb(db);
    }

    /**
     * Passes only if AuthenticationException is thrown; any other exception propagates and fails
     * the test.
     */
    private static void refused(IntegratedAuthenticationSrv auth, String uid, String pw) {
        try {
            auth.authenticate(uid, pw);
            fail(uid + " passed with " + pw);
        } catch (AuthenticationException e) {
            // refused
        }
    }

    @Test
    public void authentication() {
        IntegratedAuthenticationSrv auth = (IntegratedAuthenticationSrv) beans.getBean("integratedAuthenticationSrv");
        // Three entry points accept the same password: a uid string, a FedUID and the principal
        // fetched from principalSrv.
        auth.authenticate("jdoe", "secret");
        auth.authenticate(new FedUID("jdoe"), "secret");
        auth.authenticate(((PrincipalService) beans.getBean("principalSrv")).getUser("jdoe"), "secret");
        refused(auth, "jdoe", "wrong");
        // An empty password is refused even for an existing user.
        refused(auth, "jdoe", "");
        // locked has no stored password, so the right user password is refused.
        refused(auth, "locked", "secret");
        refused(auth, "nobody", "secret");
        // the super user's password opens any user, the locked one included
        auth.authenticate("jdoe", "adminpw");
        auth.authenticate("locked", "adminpw");
    }

    @Test
    public void sso() throws Exception {
        SsoSrv sso = (SsoSrv) beans.getBean("ssoSrv");
        // The session is looked up by its id, but deleted by user id.
        sso.addSession("s1", "jdoe", "app", "localhost");
        assertEquals("jdoe", sso.getUserIdFromSessionDB("s1"));
        sso.deleteSessionFromDB("jdoe");
        // After deletion the lookup returns "" rather than null.
        assertEquals("", sso.getUserIdFromSessionDB("s1"));
        // unsafe values are refused
        sso.addSession("s'2", "jdoe", "app", "localhost");
        sso.addSession("s3", "j\\doe", "app", "localhost");
        assertEquals(0, count(db, "sso_session"));
        sso.addSession("s4", "jdoe", "app", "localhost");
        // The quoted user matches nothing, so s4 survives, and a lookup with the quoted id returns
        // "".
        sso.deleteSessionFromDB("jdoe'");
        assertEquals("", sso.getUserIdFromSessionDB("s4'"));
        assertEquals("jdoe", sso.getUserIdFromSessionDB("s4"));
    }

    @Test
    public void licenseAcceptance() {
        LicenseService licenses = (LicenseService) beans.getBean("licenseSrv");
        FabricService fabric = (FabricService) beans.getBean("fabricSrv");
        // Both licenses go on node 2: license 1 is enabled and license 2 carries a disabled date.
        NodeLicense enabled = licenses.newNodeLicense(fabric.getNode(new NodeIDImpl(2)), licenses.getLicense(1));
        NodeLicense disabled = licenses.newNodeLicense(fabric.getNode(new NodeIDImpl(2)), licenses.getLicense(2));
        licenses.save(Arrays.asList(disabled, enabled));

        AmsAuthorizationServiceAdapter authz = new AmsAuthorizationServiceAdapter(
                (AuthorizationService) beans.getBean("authorizationSrv"), (PrincipalService) beans.getBean("principalSrv"));
        // A user and an anonymous (null) uid get the same answer: only the enabled license.
        for (String uid : new String[] { "jdoe", null }) {
            List<AmsLicense> result = authz.getLicenseAcceptance(URI.create("node:2"), uid);
            assertEquals(1, result.size());
            assertEquals("CC BY", result.get(0).getLabel());
            assertEquals("http://localhost/lic/cc.html", new AmsLicenseServiceAdapter(licenses).getLicenseLink(result.get(0)));
        }
        // Node 1 has no licenses, so there is nothing to accept.
        assertEquals(0, authz.getLicenseAcceptance(URI.create("node:1"), "jdoe").size());
        // Removed again so that the all-rows node_license count in ruleImport stays at zero.
        licenses.delete(Arrays.asList(disabled, enabled));
    }

    static RuleImport ruleImport(XmlBeanFactory factory) throws Exception {
        RuleImport ri = new RuleImport();
        // init gets the services as a list, in this order.
        ri.init(Arrays.asList(factory.getBean("licenseSrv"), factory.getBean("ruleDao"), factory.getBean("nodeAuthDao"),
                factory.getBean("fabricSrv"), factory.getBean("principalSrv"), factory.getBean("cachedRuleEvalSrv")));
        return ri;
    }

    @Test
    public void ruleImport() throws Exception {
        RuleImport ri = ruleImport(beans);
        String now = String.valueOf(System.currentTimeMillis());
        // The second call shows the argument order: node 1, principal 1, rule 2, nature 1,
        // priority 20, then times; creator 0 is the super user admin.
        assertEquals("OK", ri.importRule("1", "1", "1", "0", "10", now, "null"));
        assertEquals("OK", ri.importRule("1", "1", "2", "1", "20", now, now));
        assertEquals("OK", ri.importRule("1", "3", "1", "0", "10", now, "null"));
        // Node 1 now has three rule rows, under the node auths of principals 1 and 3.
        assertEquals(3, count(db, "nodepcpl_rule r JOIN node_auth a ON a.id = r.node_auth WHERE a.node_id = 1"));
        assertEquals(1, count(db, "nodepcpl_rule WHERE rule_id = 2 AND nature = 1 AND priority = 20 AND expire_on IS NOT NULL"
                + " AND creator = 0"));
        // deleting a rule deletes the node auth that owns it
        assertEquals("OK", ri.deleteRule("1", "1", "2"));
        // Principal 1 had rules 1 and 2; after rule 2 is deleted, none of its node_auth rows
        // remain, while principal 3's is untouched.
        assertEquals(0, count(db, "node_auth WHERE pcpl_id = 1"));
        assertEquals(1, count(db, "node_auth WHERE pcpl_id = 3"));
        // Failures come back as strings starting "FAIL: ", not as exceptions: principal 3 has no
        // rule 2, and "x" is not a node.
        assertTrue(ri.deleteRule("1", "3", "2").startsWith("FAIL: "));
        assertTrue(ri.deleteRule("x", "3", "1").startsWith("FAIL: "));

        assertEquals("OK", ri.importLicense("1", "1"));
        assertEquals(1, count(db, "node_license WHERE node_id = 1 AND license_id = 1 AND creator = 0"));
        // Unknown node 9 and unknown license 9 fail, as does deleting license 2, which node 1 does
        // not carry.
        assertTrue(ri.importLicense("9", "1").startsWith("FAIL: "));
        assertTrue(ri.importLicense("1", "9").startsWith("FAIL: "));
        assertTrue(ri.deleteLicense("1", "2").startsWith("FAIL: "));
        assertEquals("OK", ri.deleteLicense("1", "1"));
        assertEquals(0, count(db, "node_license"));

        // The XML targets node "MPI2#" with a rule for user 1 and an npRule, plus one general rule
        // with id 1000.
        String xml = "<import><node id=\"MPI2#\"><rules>\n<rule><user>1</user><id>1</id><priority>5</priority>"
                + "<lastModification>" + now + "</lastModification><expiration>null</expiration><nature>0</nature></rule>\n"
                + "</rules><npRule><npRuleId>77</npRuleId><nature>1</nature><priority>3</priority><expiredOf>null</expiredOf>"
                + "<maxStorageDb>50</maxStorageDb><usedStorageDb>null</usedStorageDb><creator>0</creator><createdOn>" + now
                + "</createdOn><lastModifier>0</lastModifier><lastModOn>" + now + "</lastModOn></npRule></node>"
                + "<generalRules><gRule><nprId>1000</nprId><rule_id>2</rule_id><nature>0</nature><priority>10</priority>"
                + "<expire>null</expire><maxStorage>50</maxStorage><usedStorage>null</usedStorage><creator>0</creator>"
                + "<created>" + now + "</created><lastModif>" + now + "</lastModif><modifier>1</modifier><node_auth>1</node_auth>"
                + "</gRule></generalRules></import>";
        // All three parts are imported in one call, which returns "OK".
        assertEquals("OK", ri.importRule(xml));
        assertEquals(1, count(db, "nodepcpl_rule r JOIN node_auth a ON a.id = r.node_auth"
                + " WHERE a.node_id = 2 AND a.pcpl_id = 1 AND r.rule_id = 1 AND r.priority = 5"));
        assertEquals(1, count(db, "nodepcpl_rule r JOIN node_auth a ON a.id = r.node_auth"
                + " WHERE a.node_id = 2 AND a.pcpl_id = 1 AND r.nature = 1 AND r.priority = 3 AND r.max_storage_mb = 50"));
        // The general rule keeps its given id 1000, has no node_auth, and stores maxStorage 50 as
        // max_storage_mb.
        assertEquals(1, count(db, "nodepcpl_rule WHERE id = 1000 AND node_auth IS NULL AND rule_id = 2 AND max_storage_mb = 50"));
    }
}
