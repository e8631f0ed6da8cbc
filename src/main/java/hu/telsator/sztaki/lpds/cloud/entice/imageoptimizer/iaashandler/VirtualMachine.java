package hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler;

import java.util.Map;
import java.util.Vector;

/**
 * A virtual machine of an IaaS. It is launched by its constructor through runInstance.
 */
public abstract class VirtualMachine {

	public enum VMState {
		INIT, VMREADY, FREE, TERMINATED
	}

	private String imageId;
	private String instanceId;
	private String ip;
	private String port;
	private String privateIP;
	private volatile VMState state=VMState.INIT;

	/**
	 * @param vaid Image id of the VM
	 * @param parameters Creation parameters handed to parseVMCreatorParameters, may be null
	 * @param nonBlocking true returns right after the launch, false waits until the VM is ready or
	 *            its creation failed
	 */
	public VirtualMachine(String vaid, Map<String, Vector<String>> parameters, boolean nonBlocking) {
		imageId=vaid;
		if (parameters!=null) {
			parseVMCreatorParameters(parameters);
		}
		try {
			instanceId=runInstance(null);
		} catch (VMManagementException e) {
			throw new IllegalStateException("Cannot launch a VM of "+vaid, e);
		}
		// A failed creation terminates the VM, which ends the wait too.
		while (!nonBlocking && state==VMState.INIT) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	public String getImageId() {
		return imageId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public VMState getState() {
		return state;
	}

	public String getIP() throws VMManagementException {
		return ip;
	}

	public String getPort() throws VMManagementException {
		return port;
	}

	public String getPrivateIP() throws VMManagementException {
		return privateIP;
	}

	protected void setIP(String ip) {
		this.ip=ip;
	}

	protected void setPort(String port) {
		this.port=port;
	}

	protected void setPrivateIP(String privateIP) {
		this.privateIP=privateIP;
	}

	protected void setState(VMState state) {
		this.state=state;
	}

	public void terminate() throws VMManagementException {
		terminateInstance();
		state=VMState.TERMINATED;
	}

	public abstract void rebootInstance() throws VMManagementException;

	/**
	 * @param key Access key for the VM, null when none is given
	 * @return the id of the launched instance
	 */
	protected abstract String runInstance(String key) throws VMManagementException;

	protected abstract void terminateInstance() throws VMManagementException;

	protected abstract void parseVMCreatorParameters(Map<String, Vector<String>> parameters);
}
