/*
 * Makes an update step that runs when the configured test table is missing or the data source
 * cannot be reached. applies connects, asks the database metadata for tables matching getTable(),
 * and applies when no row comes back. The default scripts are createDataStructure.sql and then
 * createData.sql, run in that order by the inherited SQL apply. setTable must be called first, or
 * applies throws ConfigurationException.
 */
package nl.zendatix.latimpl.dbmgmt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import nl.zendatix.common.util.Text;
import nl.zendatix.lat.core.ConfigurationException;
import nl.zendatix.lat.dbmgmt.UpdateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JndiInitDbSrv extends SqlJndiUpdateSrv {

	private static final Log LOG = LogFactory.getLog(JndiInitDbSrv.class);
	private String mTable;

	public boolean applies () {
		
		LOG.info("checking datastructure for " + getInfo());
	
		Connection conn = null;
		try {
			
			conn = getDbConnection();
			
			// The name of a table whose presence shows the schema has already been created.
			String testTable =  getTable();
			
			if (Text.empty(testTable)) {
				throw new ConfigurationException(
					"test table to check for is not configured");
			}
			
			// Null catalog, schema and types leave the search unrestricted. The table name is a
			// JDBC pattern, so "_" and "%" in it act as wildcards.
			ResultSet rs = conn.getMetaData().getTables(
					null, null, testTable , null);
			
			// Any matching row means the table exists, so the step does not apply.
			boolean result = !rs.next();
			
			try {
				conn.close();
			} catch (SQLException sqlE) {
				LOG.error("could not close connection", sqlE);
			}
			
			LOG.info(getInfo() + (result ? 
				" applies" : " does not apply"));
			
			return result;
	
		} catch (UpdateException uE) {
			LOG.debug("failed to establish (db)connection " +
				uE.getMessage());
			LOG.info(getInfo() + " applies");
			return true;
		} catch (SQLException sqlE) {
			// A metadata failure is not taken as "applies" and aborts the check instead.
			throw new UpdateException(
				"failed to check if (ams2) tables exist", sqlE);
		}
	
	}
	
	@Override
	protected String initDefaultCmds() {
		List<String> defaults = new Vector<String>(3);
	 	StringBuffer cmd = new StringBuffer();
	
		cmd.append("createDataStructure.sql");
		defaults.add(cmd.toString());
		// A new buffer keeps the second script name from being appended to the first.
		cmd = new StringBuffer();
		cmd.append("createData.sql");
		defaults.add(cmd.toString());
		
		LOG.info("setting default scripts: " + defaults);
		
		this.setCmds(defaults);
		return getCommands();
	}

	public String getTable() {
		return mTable;
	}

	public void setTable(String table) {
		this.mTable = table;
	}
}
