/*
 * Exercises the database management update services against a real PostgreSQL server found through
 * PGHOST, PGPORT and PGUSER, in a database created once per test process. A system property routes
 * JNDI to a proxy context backed by the static BOUND map, so services find their data source by
 * the name they were given. The tests cover creating the data source and tables, a bootstrap chain
 * that drops leading steps that do not apply, and shell scripts run through ScriptedUpdateSrv.
 * Script files are written to a per-test temporary folder.
 */
package nl.zendatix.latimpl.dbmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import nl.zendatix.lat.dbmgmt.UpdateException;
import nl.zendatix.lat.dbmgmt.UpdateService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.ds.PGSimpleDataSource;

public class DbMgmtTest {

	/** the hosting application's part: it names each set-up service */
	static class CreateDb extends JndiCreateDbSrv {
		public String getInfo() { return "ams2 datasource"; }
	}
	static class InitDb extends JndiInitDbSrv {
		public String getInfo() { return "ams2 tables"; }
	}
	static class Bootstrap extends ListBootstrapSrv {
		public String getInfo() { return "ams2 bootstrap"; }
	}
	static class Scripted extends ScriptedUpdateSrv {
		public String getInfo() { return "ams2 script"; }
		/**
		 * Always true, so conduct() runs the scripts whatever state the folder is in.
		 */
		public boolean applies() { return true; }
	}

	/** names bound in the test's JNDI context */
	static final Map<String, Object> BOUND = new HashMap<String, Object>();

	/**
	 * Public with a no-argument constructor, because JNDI instantiates it from the class name in
	 * the INITIAL_CONTEXT_FACTORY property.
	 */
	public static class TestCtxFactory implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Context.class }, (p, m, a) -> {
					// Every Context method other than lookup does nothing and returns null.
					if (!m.getName().equals("lookup")) return null;
					// The key is taken with toString(), so lookups by Name and by String hit the
					// same entry. An unbound name throws NameNotFoundException, as a real context
					// would.
					Object found = BOUND.get(a[0].toString());
					if (found == null) throw new NameNotFoundException(a[0].toString());
					return found;
				});
		}
	}

	/**
	 * The process id in the name keeps parallel runs on one server from clashing.
	 */
	static final String DB = "ldapmail_dbmgmt_" + ProcessHandle.current().pid();
	static final String HOST = env("PGHOST", "127.0.0.1");
	static final int PORT = Integer.parseInt(env("PGPORT", "5432"));
	static final String USER = env("PGUSER", "postgres");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String env(String key, String def) {
		String val = System.getenv(key);
		return val != null ? val : def;
	}

	/**
	 * Connects to the postgres maintenance database with an empty password, since a database
	 * cannot be created or dropped from a session inside it.
	 */
	static void admin(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(
				"jdbc:postgresql://" + HOST + ":" + PORT + "/postgres", USER, "")) {
			conn.createStatement().execute(sql);
		}
	}

	static PGSimpleDataSource dataSource(String db) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setServerNames(new String[] { HOST });
		ds.setPortNumbers(new int[] { PORT });
		ds.setUser(USER);
		ds.setDatabaseName(db);
		return ds;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		admin("CREATE DATABASE " + DB);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestCtxFactory.class.getName());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		// FORCE ends sessions still open on the test database, which would otherwise block the
		// drop. IF EXISTS keeps a failed setUp from making the teardown throw as well.
		admin("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
	}

	private File script(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		// Creates subfolders such as pg/ as needed.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void bootstrapCreatesMissingTablesOnce() throws Exception {
		CreateDb create = new CreateDb();
		create.setJndiName("jdbc/ams2");
		// With nothing bound it applies; bound to a database that does not exist it still applies.
		// Only a reachable, existing database turns it off.
		assertTrue(create.applies());
		BOUND.put("jdbc/ams2", dataSource(DB + "_missing"));
		assertTrue(create.applies());
		BOUND.put("jdbc/ams2", dataSource(DB));
		assertFalse(create.applies());

		// the data script needs the table of the structure script: the default order matters
		script("pg/createDataStructure.sql",
			"CREATE TABLE ldapmail_pcpl (id int, name text);\nCREATE INDEX ldapmail_pcpl_i ON ldapmail_pcpl (id);\n");
		script("pg/createData.sql", "INSERT INTO ldapmail_pcpl VALUES (1, 'admin');\n");
		InitDb init = new InitDb();
		init.setJndiName("jdbc/ams2");
		init.setTable("ldapmail_pcpl");
		init.setScriptDir(tmp.getRoot().getPath());
		// The scripts lie in pg/, and the run succeeds with " PG ", so this value is trimmed and
		// lower-cased into the subfolder name.
		init.setTargetDbms(" PG ");

		Bootstrap boot = new Bootstrap();
		boot.addUpdateService(create);
		boot.addUpdateService(init);
		boot.conduct();
		// create no longer applies because the database exists, so it is dropped as a leading
		// step, leaving only init: size 1.
		assertEquals(Integer.valueOf(1), boot.size());
		try (Connection conn = dataSource(DB).getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM ldapmail_pcpl");
			assertTrue(rs.next());
			assertEquals("admin", rs.getString(1));
		}
		// Once the test table exists, init stops applying, so the scripts run only once.
		assertFalse(init.applies());

		// Replaces the default scripts with one that inserts into a table that does not exist; the
		// failure must surface as UpdateException.
		init.setCommands("broken.sql");
		script("pg/broken.sql", "INSERT INTO ldapmail_nosuch VALUES (1);");
		try {
			init.apply();
			fail("broken script applied");
		} catch (UpdateException uE) {
			// expected
		}
		init.setTable(null);
		try {
			init.applies();
			fail("applies without test table");
		} catch (RuntimeException rE) {
			// Without a test table, applies() fails with an unchecked exception rather than
			// UpdateException.
			assertFalse(rE instanceof UpdateException);
		}
	}

	/** records whether it was applied */
	static class Step implements UpdateService {
		final boolean mApplies;
		final List<String> mLog;
		Step(boolean applies, List<String> log) { mApplies = applies; mLog = log; }
		public String getInfo() { return "step" + mLog.size(); }
		public boolean applies() { return mApplies; }
		/**
		 * Logs its own identity string, so the log shows which steps ran and in what order.
		 */
		public void apply() { mLog.add(toString()); }
	}

	@Test
	public void bootstrapCleansOutLeadingStepsOnly() {
		List<String> log = new ArrayList<String>();
		Step a = new Step(false, log), b = new Step(true, log), c = new Step(false, log);
		Bootstrap boot = new Bootstrap();
		boot.addUpdateService(a);
		boot.addUpdateService(b);
		boot.addUpdateService(c);
		boot.conduct();
		assertEquals(Integer.valueOf(2), boot.size());
		// Trace: a does not apply and is dropped, leaving b and c (size 2). From b on, every step
		// is applied, including c, whose applies() is false.
		assertEquals(List.of(b.toString(), c.toString()), log);

		Bootstrap none = new Bootstrap();
		none.addUpdateService(new Step(false, log));
		// A chain whose only step does not apply does not apply itself.
		assertFalse(none.applies());
		try {
			// Applying an empty chain throws UpdateException.
			new Bootstrap().apply();
			fail("applied without services");
		} catch (UpdateException uE) {
			// expected
		}
	}

	@Test
	public void scriptedUpdateRunsScriptsInOrder() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		// The scripts append with >>, so every run adds one line to out.txt.
		script("update.sh", "#!/bin/sh\necho one >> " + out + "\n").setExecutable(true);
		script("second.sh", "#!/bin/sh\necho two >> " + out + "\n").setExecutable(true);
		Scripted srv = new Scripted();
		srv.setScriptDir(tmp.getRoot().getPath());
		srv.conduct();
		srv.addCommand("second.sh");
		srv.apply();
		// conduct() ran the default update.sh once ("one"); apply() then ran update.sh and the
		// added second.sh in order ("one", "two").
		assertEquals(List.of("one", "one", "two"), Files.readAllLines(out.toPath()));

		script("fail.sh", "#!/bin/sh\nexit 3\n").setExecutable(true);
		// setCommands replaces the list, so only fail.sh runs, and its exit status 3 must raise
		// UpdateException.
		srv.setCommands("fail.sh");
		try {
			srv.apply();
			fail("failing script accepted");
		} catch (UpdateException uE) {
			// expected
		}
	}
}
