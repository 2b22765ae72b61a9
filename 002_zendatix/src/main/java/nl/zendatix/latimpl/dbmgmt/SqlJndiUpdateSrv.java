/*
 * Runs the command scripts as SQL against a JNDI data source instead of as processes. apply
 * resolves each command name to a file through getScript. It reads the file, splits the text into
 * statements, and executes them on a fresh connection that is closed afterwards. getDbConnection
 * does the JNDI lookup by the configured name. Subclasses also use it as a probe, where an
 * UpdateException means the data source is unreachable. The default command is update.sql.
 */
package nl.zendatix.latimpl.dbmgmt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import nl.zendatix.common.util.Register;
import nl.zendatix.lat.core.ConfigurationException;
import nl.zendatix.lat.dbmgmt.UpdateException;
import nl.zendatix.lat.dbmgmt.UpdateService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SqlJndiUpdateSrv
extends ScriptedUpdateSrv implements UpdateService {

	private static final Log LOG = LogFactory
			.getLog(SqlJndiUpdateSrv.class);
	private String mJndiName;
	
	@Override
	protected String initDefaultCmds() {
		
		String cmd = "update.sql";
		
		LOG.info("setting default cmd: " + cmd);
		
		this.addCommand(cmd);
		
		return getCommands();
	}
	
	@Override
	public void apply () {
		
		LOG.info("applying " + getInfo());
		
		List<String> cmds = getCmds();
		if (Register.empty(cmds)) {
			throw new ConfigurationException(
				"found NO commands to execute");
		}
		
		Iterator<String> iter = 
			cmds.iterator();
		while (iter.hasNext()) {
			File script = getScript(iter.next());
			// One file is handled at a time; an UpdateException from any file ends the loop,
			// leaving later files unrun.
			execSql(script);
		}
	}
	
	protected String execSql (File script) {
		
		try {
			
			if (!script.exists()) {
				LOG.warn("target scirpt does not exist?");
			}
			
			if (!script.isFile()) {
				LOG.warn("target cmd seems NOT to to refer to a file");
			}
			
			List<String> sqlCmds = getSql(script);
			
			execSql(sqlCmds);
			
			// Returns the script's file name, not any query results.
			return script.getName();
		} catch (IOException ioE) {
			throw new UpdateException(
				"could not read file " + script, ioE);
		} catch (SQLException sqlE) {
			throw new UpdateException(
				"failed to execute sql script", sqlE);
		}
	}
	
	protected List<String> getSql (File file) 
	throws IOException {
		
		List<String> result = new Vector<String>();
		
		StringBuffer content = new StringBuffer();
		
		BufferedReader bufreader = new BufferedReader (new FileReader(file));
		
		try {
			String line = bufreader.readLine();
			
			while(line != null)  {
				// Line breaks are kept so that statements spanning several lines keep their
				// spacing.
				content.append(line).append("\n");
				line = bufreader.readLine();
			}
		} finally {
			bufreader.close();
		}
		
		// The whole text goes to Register.toList with the pattern "[;]"; each entry of the
		// returned list is executed as one statement.
		result = Register.toList(content.toString(), "[;]");
		
		return result;
		
	}
	
	protected void execSql (List<String> sqlCmds) throws SQLException {
		
		String cmd;
		
		// Each call opens its own connection, so every script file gets a separate one.
		Connection conn = getDbConnection();
		
		try {
			Statement stmt = conn.createStatement();
			
			Iterator<String> iter = sqlCmds.iterator();
			
			while (iter.hasNext()) {
				
				cmd = iter.next();
				
				LOG.trace("executing sql: " + cmd);
	 
				// Statements run in list order on one Statement; the first SQLException stops the
				// rest and propagates after the connection is closed.
				stmt.execute(cmd);
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
	
	protected void execSql (String sqlCmd) throws SQLException {
		// Wraps a single statement so it goes through the same connection handling as a script.
		List<String> cmds = new Vector<String>(1);
		cmds.add(sqlCmd);
		execSql(cmds);
	}
	
	protected Connection getDbConnection () 
	throws UpdateException {
		LOG.debug("checking db connection...");
		try {
            
			// InitialContext takes its settings from the environment the program runs in, such as
			// system properties or jndi.properties.
			Context ictx = new InitialContext();
            
            if (ictx == null) {
                throw new UpdateException("no initial context found");
            }
            
            String jndi = getJndiName();
            
            LOG.info("trying to lookup DB jndi datasource: " + jndi);
            
			DataSource dbDs = (DataSource) ictx.lookup(jndi);
            
            LOG.info("trying to connect...");
			
            Connection conn = dbDs.getConnection();
			
			// A null connection from the data source is passed on to the caller as null.
			if (conn == null) {
                LOG.info("failed to establish basic (db) connection (no user-credentials)");
				return null;
			}
            
            // The URL is read only for the log; a failure here is reported as a connection
            // failure.
            String dbUrl = conn.getMetaData().getURL();
			
            LOG.info("established (db)connection to: " + dbUrl);
            
			return conn;			

		} catch (NamingException nE) {
			// Naming failures become UpdateException, which JndiCreateDbSrv and JndiInitDbSrv
			// treat as "applies".
			throw new UpdateException("failed to retrieve " +
					"(db-)Datasource from InitalContext", nE); 
		} catch (SQLException sqlE) {
			throw new UpdateException("failed to establish " +
				"(db)connection (tried to get db-url from dbms)", sqlE);
		}
	}

    public String getJndiName() {
        return mJndiName;
    }

    public void setJndiName(String targetJNDI) {
        this.mJndiName = targetJNDI;
    }

}
