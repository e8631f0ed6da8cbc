package hu.telsator.sztaki.lpds.cloud.entice.util;

import hu.telsator.sztaki.lpds.iaas.util.IaaSLogger;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

/**
 * Runs commands on a remote host with the system ssh client, never interactively.
 */
public class RemoteExecutor {
	private ExecHelper helper;

	public RemoteExecutor(ExecHelper helper) {
		this.helper = helper;
	}

	/**
	 * The ssh command line up to the destination: batch mode, no host key prompt, and -l or -i only
	 * when user or key is given.
	 */
	static Vector<String> sshCommand(String port, String user, String key) {
		Vector<String> cmd = new Vector<String>(List.of("ssh", "-n", "-o", "BatchMode=yes", "-o",
				"StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "LogLevel=ERROR", "-p", port));
		if (user != null) {
			cmd.addAll(List.of("-l", user));
		}
		if (key != null) {
			cmd.addAll(List.of("-i", key));
		}
		return cmd;
	}

	/**
	 * Runs the command on host:port through the helper.
	 * @param output receives the command's output, may be null
	 * @param logOutput logs the output received
	 * @param logFailure logs a non-zero exit code
	 */
	public ExecHelper.ExecResult remoteExecute(String host, String port, String user, String key, String command,
			Writer output, boolean logOutput, boolean logFailure) throws IOException, InterruptedException {
		Vector<String> cmd = sshCommand(port, user, key);
		cmd.add(host);
		cmd.add(command);
		ExecHelper.ExecResult result = helper.execute(cmd.toArray(new String[0]), output);
		if (logOutput && output != null) {
			IaaSLogger.myLogger.info("Output of " + command + ": " + output);
		}
		if (logFailure && result.getRetcode() != 0) {
			IaaSLogger.myLogger.warning("Remote command on " + host + ":" + port + " exited with "
					+ result.getRetcode() + ": " + command);
		}
		return result;
	}

	/**
	 * Runs the command again while ssh itself failed to connect (exit code 255), at most retries times.
	 * @return the last exit code
	 */
	public int remoteExecWithRetry(int retries, String host, String port, String user, String key, String command,
			Writer output, boolean logOutput) throws IOException, InterruptedException {
		int retcode = remoteExecute(host, port, user, key, command, output, logOutput, false).getRetcode();
		for (int i = 0; i < retries && retcode == 255; i++) {
			retcode = remoteExecute(host, port, user, key, command, output, logOutput, false).getRetcode();
		}
		return retcode;
	}
}
