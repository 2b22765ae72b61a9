/*
 * Makes an update step that runs only when the JNDI data source cannot be reached. applies opens a
 * connection through getDbConnection and closes it at once. A successful open, or a failure to
 * close, counts as "does not apply". An UpdateException while connecting counts as "applies". The
 * only default script is createDataSource.sql, which the inherited apply runs as SQL.
 */
package nl.zendatix.latimpl.dbmgmt;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import nl.zendatix.lat.dbmgmt.UpdateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JndiCreateDbSrv extends SqlJndiUpdateSrv {

	private static final Log LOG = LogFactory.getLog(JndiCreateDbSrv.class);

	public boolean applies () {
		
		LOG.info("checking datasource for " + getInfo());
		
		try {
			// getDbConnection wraps naming and connection failures in UpdateException, which is
			// what marks this step as applicable.
			Connection conn = getDbConnection();
			conn.close();
			LOG.info(getInfo() + " does not apply");			
			return false;
		} catch (UpdateException uE) {
			LOG.debug("failed to establish (db)connection " +
			uE.getMessage());
			LOG.info(getInfo() + " applies");
			return true;
		} catch (SQLException sqlE) {
			// The connection did open, so the data source exists and the step is skipped.
			LOG.error("could not close connection", sqlE);
			LOG.info(getInfo() + " does not apply");
			return false;
		}
		
	}
	
	@Override
	protected String initDefaultCmds() {
		// The capacity of 3 is only an initial size; one entry is added.
		List<String> defaults = new Vector<String>(3);
	 	StringBuffer cmd = new StringBuffer();

		cmd.append("createDataSource.sql");
		defaults.add(cmd.toString());
		
		LOG.info("setting default scripts: " + defaults);
		
		this.setCmds(defaults);
		// Returns the string form that getCommands builds from the list just set.
		return getCommands();
	}

}
