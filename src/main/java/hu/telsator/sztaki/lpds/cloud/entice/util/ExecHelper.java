package hu.telsator.sztaki.lpds.cloud.entice.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a local command and waits for it.
 */
public class ExecHelper {

	public static class ExecResult {
		private int retcode;
		private ExecResult(int retcode) {
			this.retcode = retcode;
		}
		public int getRetcode() {
			return retcode;
		}
	}

	/**
	 * @param script path of a script relative to the scripts folder, e.g. scripts/xen/startvm
	 * @return its absolute path under the folder that the system property scripts.location names
	 *         (default: the working directory)
	 */
	public static String transformScriptsLoc(String script) {
		return Paths.get(System.getProperty("scripts.location", "")).toAbsolutePath().resolve(script).toString();
	}

	/**
	 * Runs the command and waits for it. Its standard output is copied into output when that is
	 * given, its standard error goes to ours.
	 */
	public ExecResult execute(String[] command, Writer output) throws IOException, InterruptedException {
		// The output goes through a file, so a command that is waited for never blocks on a full pipe.
		File out = File.createTempFile("exec", ".out");
		try {
			Process p = new ProcessBuilder(command).redirectOutput(out)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			int retcode = waitFor(p);
			if (output != null) {
				output.write(Files.readString(out.toPath()));
			}
			return new ExecResult(retcode);
		} finally {
			out.delete();
		}
	}

	protected int waitFor(Process p) throws InterruptedException {
		return p.waitFor();
	}
}
