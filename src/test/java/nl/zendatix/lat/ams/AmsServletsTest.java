/*
 * Starts Jetty from the jetty-ams.xml classpath resource next to a freshly created database and
 * drives the servlets over XML-RPC with basic authentication as user jdoe. After each rule and
 * license call, a row count through AmsServicesTest.count checks what reached the tables. The same
 * calls made with a wrong password must fail with "Not authorized". The Jetty server and the
 * database are shared by all tests and torn down once after them.
 */
package nl.zendatix.lat.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three servlets in Jetty, configured by jetty-ams.xml and web.xml, called over XML-RPC.
 */
public class AmsServletsTest {

    private static String db;
    private static Server server;

    @BeforeClass
    public static void setUp() throws Exception {
        db = AmsServicesTest.createDb("ams_servlets");
        // Set before configure() runs. Port 0 asks for any free port, so call() reads the real
        // port back from the first connector instead of assuming one.
        System.setProperty("ams.port", "0");
        server = (Server) new XmlConfiguration(Resource.newClassPathResource("/jetty-ams.xml")).configure();
        server.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        AmsServicesTest.dropDb(db);
    }

    /**
     * Builds a new client for every call, aimed at /ams/<servlet> on the port the first connector
     * actually bound, and returns the raw XML-RPC result, so callers cast it themselves.
     */
    private static Object call(String servlet, String password, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/ams/" + servlet));
        config.setBasicUserName("jdoe");
        config.setBasicPassword(password);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    /**
     * Passes only when the call throws an XmlRpcException whose message holds "Not authorized". A
     * call that succeeds fails the test, and any other exception type escapes and errors the test.
     */
    private static void refused(String servlet, String method, Object... params) throws Exception {
        try {
            call(servlet, "wrong", method, params);
            fail(servlet + " let a wrong password in");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Not authorized"));
        }
    }

    @Test
    public void ruleImport() throws Exception {
        // One timestamp serves both as a plain argument and inside the XML rule's
        // lastModification.
        String now = String.valueOf(System.currentTimeMillis());
        // The flat form takes seven string arguments; the last is the literal text "null", not a
        // Java null.
        assertEquals("OK", call("ruleImport", "secret", "RuleImport.importRule", "1", "1", "1", "0", "10", now, "null"));
        assertEquals(1, AmsServicesTest.count(db, "node_auth WHERE node_id = 1 AND pcpl_id = 1"));
        // The XML form takes one string. Traced through the count below, node id "MPI2#" lands as
        // node_id 2, user 3 as pcpl_id 3 and rule id 2 as rule_id 2.
        assertEquals("OK", call("ruleImport", "secret", "RuleImport.importRule",
                "<n><node id=\"MPI2#\"><rules><rule><user>3</user><id>2</id><priority>1</priority>"
                        + "<lastModification>" + now + "</lastModification><nature>0</nature></rule></rules></node></n>"));
        assertEquals(1, AmsServicesTest.count(db, "nodepcpl_rule r JOIN node_auth a ON a.id = r.node_auth"
                + " WHERE a.node_id = 2 AND a.pcpl_id = 3 AND r.rule_id = 2"));
        assertEquals("OK", call("ruleImport", "secret", "RuleImport.deleteRule", "2", "3", "2"));
        // Deleting the node's only rule also leaves no node_auth row for node 2.
        assertEquals(0, AmsServicesTest.count(db, "node_auth WHERE node_id = 2"));
        assertEquals("OK", call("ruleImport", "secret", "RuleImport.importLicense", "2", "1"));
        assertEquals(1, AmsServicesTest.count(db, "node_license WHERE node_id = 2 AND license_id = 1"));
        assertEquals("OK", call("ruleImport", "secret", "RuleImport.deleteLicense", "2", "1"));
        assertEquals(0, AmsServicesTest.count(db, "node_license"));
        refused("ruleImport", "RuleImport.importLicense", "2", "1");
        // The count stays 0, so the refused import wrote nothing.
        assertEquals(0, AmsServicesTest.count(db, "node_license"));
    }

    @Test
    public void ruleExportAndNodeAccessibility() throws Exception {
        for (String servlet : new String[] { "ruleExport", "nodeAccessibility" }) {
            // Only introspection and the password check are exercised on these two servlets.
            Object[] methods = (Object[]) call(servlet, "secret", "system.listMethods");
            assertTrue(Arrays.asList(methods).contains("system.listMethods"));
            refused(servlet, "system.listMethods");
        }
    }
}
