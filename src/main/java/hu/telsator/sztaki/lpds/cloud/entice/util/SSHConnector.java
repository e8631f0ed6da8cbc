package hu.telsator.sztaki.lpds.cloud.entice.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Opens local port forwards through an SSH gateway with the system ssh client.
 */
public class SSHConnector {
	private static SSHConnector connector = null;
	private String user;
	private String host;
	private String port;
	private String localUser;
	private String bindHost;
	private HashMap<Integer, Process> forwards = new HashMap<Integer, Process>();

	/**
	 * Makes this the connector that getSSHConnector returns.
	 * @param user gateway's SSH user
	 * @param host gateway's host
	 * @param port gateway's SSH port
	 * @param localUser user named in the forwards' URIs
	 * @param localHost address of this machine that the forwards listen on when shared
	 * @param localPort SSH port of this machine, which the forwards do not use
	 * @param shared the forwards listen on localHost, else on loopback only
	 */
	public SSHConnector(String user, String host, String port, String localUser, String localHost,
			String localPort, boolean shared) {
		this.user = user;
		this.host = host;
		this.port = port;
		this.localUser = localUser;
		bindHost = shared ? localHost : "127.0.0.1";
		connector = this;
	}

	public static SSHConnector getSSHConnector() {
		return connector;
	}

	/**
	 * Forwards a free local port to targetHost:targetPort through the gateway.
	 * @return the local end, once it listens
	 */
	public URI openConnection(String targetHost, String targetPort) throws IOException, InterruptedException {
		int localPort;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(bindHost))) {
			localPort = probe.getLocalPort();
		}
		Vector<String> cmd = RemoteExecutor.sshCommand(port, user, null);
		cmd.addAll(List.of("-N", "-o", "ExitOnForwardFailure=yes", "-L",
				bindHost + ":" + localPort + ":" + targetHost + ":" + targetPort, host));
		Process forward = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		while (true) {
			try (Socket s = new Socket(bindHost, localPort)) {
				break;
			} catch (IOException e) {
				if (!forward.isAlive()) {
					throw new IOException("Cannot forward " + targetHost + ":" + targetPort + " through " + host
							+ ":" + port + ", ssh exited with " + forward.exitValue());
				}
				Thread.sleep(100);
			}
		}
		synchronized (forwards) {
			forwards.put(localPort, forward);
		}
		return URI.create("ssh://" + localUser + "@" + bindHost + ":" + localPort);
	}

	/**
	 * Ends the forward that listens on localPort.
	 */
	public void destroyConnection(int localPort) {
		Process forward;
		synchronized (forwards) {
			forward = forwards.remove(localPort);
		}
		if (forward != null) {
			forward.destroy();
		}
	}

	/**
	 * Ends all forwards and this connector.
	 */
	public void destroyConnector() {
		synchronized (forwards) {
			for (Process forward : forwards.values()) {
				forward.destroy();
			}
			forwards.clear();
		}
		connector = null;
	}
}
