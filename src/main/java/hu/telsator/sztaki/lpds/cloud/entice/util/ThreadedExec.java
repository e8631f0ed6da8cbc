package hu.telsator.sztaki.lpds.cloud.entice.util;

import java.util.concurrent.TimeUnit;

/**
 * An ExecHelper that ends a command still running after its timeout with SIGTERM. Such a command
 * exits with 143 (128+15), as a shell reports it.
 */
public class ThreadedExec extends ExecHelper {
	private int timeout;

	/**
	 * @param timeout in milliseconds
	 */
	public ThreadedExec(int timeout) {
		this.timeout = timeout;
	}

	@Override
	protected int waitFor(Process p) throws InterruptedException {
		if (p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
			return p.exitValue();
		}
		p.destroy();
		p.waitFor();
		// A command may catch SIGTERM and exit otherwise (ssh exits with 255), the timeout still counts.
		return 143;
	}
}
