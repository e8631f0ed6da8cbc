package hu.telsator.sztaki.lpds.iaas.xentarget;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine;
import hu.telsator.sztaki.lpds.cloud.entice.util.ExecHelper;
import hu.telsator.sztaki.lpds.cloud.entice.util.RemoteExecutor;
import hu.telsator.sztaki.lpds.cloud.entice.util.SSHConnector;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Xen host of the pool, reached through its SSH mapping. It runs one VM a CPU, each with an
 * address of the AddressPool.
 */
class XenHost implements XenHostInfo {
	private String host;
	private String port;
	private URI mapped;
	private int maxCPUs;
	private HashMap<VirtualMachine, String> vms=new HashMap<VirtualMachine, String>();

	/**
	 * Maps host:port through the SSHConnector and reads the host's CPU count (nr_cpus of xm info).
	 */
	XenHost(String host, String port) throws IOException, InterruptedException {
		this.host=host;
		this.port=port;
		mapped=SSHConnector.getSSHConnector().openConnection(host, port);
		Matcher m=Pattern.compile("(?m)^nr_cpus\\s*:\\s*(\\d+)").matcher(xm("info"));
		if (!m.find()) {
			throw new IOException("xm info of "+host+":"+port+" tells no nr_cpus");
		}
		maxCPUs=Integer.parseInt(m.group(1));
	}

	/**
	 * Runs xm with the given arguments on the host.
	 * @return its output
	 */
	private String xm(String args) throws IOException, InterruptedException {
		StringWriter sw=new StringWriter();
		int exitCode=new RemoteExecutor(new ExecHelper()).remoteExecute(getMappedHost(), getMappedPort(), null, null,
				"xm "+args, sw, false, false).getRetcode();
		if (exitCode!=0) {
			throw new IOException("xm "+args+" failed on "+host+":"+port+": "+exitCode);
		}
		return sw.toString();
	}

	/**
	 * @return the address assigned to the VM
	 * @throws IllegalStateException every CPU has a VM
	 */
	synchronized String acquireCPU(VirtualMachine vm) throws AddressPool.NotEnoughAddressesException {
		if (vms.size()>=maxCPUs) {
			throw new IllegalStateException("No free CPU on "+host+":"+port);
		}
		String ip=AddressPool.getManagerInstance().allocate();
		vms.put(vm, ip);
		return ip;
	}

	/**
	 * @return false for a VM that this host does not hold
	 */
	synchronized boolean releaseCPU(VirtualMachine vm) {
		String ip=vms.remove(vm);
		if (ip==null) {
			return false;
		}
		AddressPool.getManagerInstance().release(ip);
		return true;
	}

	/**
	 * Gives back the addresses of the host's VMs. The mapping and the VM list stay for the
	 * terminations that follow.
	 */
	synchronized void releaseHost() {
		for (String ip : vms.values()) {
			AddressPool.getManagerInstance().release(ip);
		}
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public String getMappedPort() {
		return Integer.toString(mapped.getPort());
	}

	@Override
	public String getMappedHost() {
		return mapped.getHost();
	}

	@Override
	public synchronized List<VirtualMachine> currentVMs() {
		return new Vector<VirtualMachine>(vms.keySet());
	}

	@Override
	public int getMaxCPUs() {
		return maxCPUs;
	}

	/**
	 * @throws IllegalStateException when xm list fails, e.g. for a domain that does not exist
	 */
	@Override
	public XenVMInfo describeInstance(String instanceID) {
		try {
			return new XenVMInfo(xm("list "+instanceID).split("\n")[1]);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Cannot describe "+instanceID, e);
		}
	}
}
