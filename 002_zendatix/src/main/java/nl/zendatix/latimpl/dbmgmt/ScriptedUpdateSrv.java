/*
 * Base for update steps that run a list of external scripts. Each command name is resolved by
 * getScript against the script directory and an optional lowercase DBMS subdirectory, and then
 * executed through SysExec. apply runs the scripts in list order, and an UpdateException stops it
 * at the first failure. getCmds fills in defaults through the overridable initDefaultCmds when the
 * list is empty. The list can also be set as a single string, which Register converts.
 */
package nl.zendatix.latimpl.dbmgmt;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import nl.zendatix.common.util.Register;
import nl.zendatix.common.util.Text;
import nl.zendatix.lat.core.ConfigurationException;
import nl.zendatix.lat.core.SysExec;
import nl.zendatix.lat.dbmgmt.UpdateException;
import nl.zendatix.lat.dbmgmt.UpdateService;
import nl.zendatix.latimpl.core.LatServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ScriptedUpdateSrv extends LatServiceImpl
implements UpdateService {

	private static final Log LOG = LogFactory
			.getLog(ScriptedUpdateSrv.class);
	
	private String mScriptDir;
	private String mTargetDbms;
	private List<String> mCmds;
	
	public void conduct () {
		LOG.info("conducting " + getInfo());
		if (applies()) {
			apply();
		}
	}
	
	public void apply () {
		LOG.info("applying " + getInfo());
		// getCmds may fill in defaults here, so the emptiness check below applies to the list
		// after defaults.
		List<String> cmds = getCmds();
		if (Register.empty(cmds)) {
			throw new ConfigurationException(
				"found NO commands to execute");
		}
		Iterator<String> iter = cmds.iterator();
		while (iter.hasNext()) {
			File script = getScript(iter.next());
			execScript(script);
		}
	}
	
	public String getTargetDbms() {
		return mTargetDbms;
	}

	public void setTargetDbms(String val) {
		// Lowercased and trimmed because it becomes a directory name; for example " MyDb " is
		// stored as "mydb".
		this.mTargetDbms = 
			(val != null ? val.toLowerCase().trim() : null);
	}

	public String getScriptDir() {
		return mScriptDir;
	}

	public void setScriptDir(String scriptDir) {
		this.mScriptDir = scriptDir;
	}
	
	protected File getScript (String name) {
		File file = new File(name);
		// Absolute command paths are used as given, ignoring the script directory and DBMS.
		if (file.isAbsolute()) {
			return file;
		}
		// The script directory must be set for relative names; new StringBuffer(null) throws
		// NullPointerException. Example: dir "/opt/upd", dbms "mydb", name "update.sh" gives
		// "/opt/upd/mydb/update.sh" where the separator is "/".
		StringBuffer path = new StringBuffer(getScriptDir());
		String dbms = getTargetDbms();
		if (Text.notEmpty(dbms)) {
			path.append(File.separator).append(dbms);
		}
		path.append(File.separator).append(name);
		return new File(path.toString());
	}
	
	protected String execScript (File script) {
		
		try {
				
			// A missing or non-file path is only logged; execution is still attempted and any
			// error comes from SysExec.
			if (!script.exists()) {
				LOG.warn("target scirpt does not exist?");
			}
			
			if (!script.isFile()) {
				LOG.warn("target cmd seems NOT to to refer to a file");
			}
			
			// The command's output, as returned by SysExec.execCmd, becomes the result; its
			// ExecutionException is wrapped in UpdateException.
			String feedback = SysExec.execCmd(script.getAbsolutePath());
			
			return feedback;	
			
		} catch (ExecutionException eE) {
			throw new UpdateException(
			"could not execute script " + script, eE);
		}
		
	}
	
	@Override
	public String toString () {
		StringBuffer result = 
			new StringBuffer(this.getClass().toString());
		result.append(": ").append(getInfo());
		return result.toString();
	}
	
	public List<String> getCmds() {
		
		// Defaults are loaded lazily and stored. An initDefaultCmds override must make the list
		// non-empty before it calls getCommands, or getCmds and getCommands keep calling each
		// other without end.
		if (Register.empty(mCmds)) {
			LOG.warn("no update-command configured, " + 
			"using defaults");
			this.initDefaultCmds();
		}
		
		return mCmds;
	}
	
	public void setCmds(List<String> cmds) {
		this.mCmds = cmds;
	}
	
	protected String initDefaultCmds() {
		
		String cmd = "update.sh";
		
		LOG.info("setting default cmd: " + cmd);
		
		// Appends to any existing list, which is empty or null when this runs from getCmds.
		this.addCommand(cmd);
		
		return getCommands();
	}
	
	/**
	 * Going through getCmds means reading the commands can itself load the defaults.
	 */
	public String getCommands() {
		List<String> cmds = getCmds();
		return (Register.notEmpty(cmds) ?
			Register.toString(cmds) : null);
	}

	public void setCommands(String commands) {
		// An empty string stores null, so the next getCmds falls back to the defaults.
		this.setCmds(Text.notEmpty(commands) ?
			Register.toList(commands) : null);
	}
	
	public void addCommand (String cmd) {
		if (mCmds == null)  {
			mCmds = new Vector<String>();
		}
		mCmds.add(cmd);
	}

	public boolean isEmpty () {
		// Reads the field directly, so it reports true before defaults are loaded.
		return (mCmds != null ? mCmds.isEmpty() : true);
	}
}
