package nl.zendatix.lat.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/**
 * Runs system commands.
 */
public class SysExec {

	/**
	 * Runs the command and returns what it wrote to standard output and error. A command that
	 * cannot be started or ends with a non-zero exit code fails.
	 */
	public static String execCmd (String cmd) throws ExecutionException {
		try {
			Process proc = new ProcessBuilder(cmd)
				.redirectErrorStream(true).start();
			proc.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = proc.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			int exit = proc.waitFor();
			String feedback = out.toString();
			if (exit != 0) {
				throw new ExecutionException(
					cmd + " exited with " + exit + ": " + feedback, null);
			}
			return feedback;
		} catch (IOException ioE) {
			throw new ExecutionException(ioE);
		} catch (InterruptedException iE) {
			Thread.currentThread().interrupt();
			throw new ExecutionException(iE);
		}
	}
}
