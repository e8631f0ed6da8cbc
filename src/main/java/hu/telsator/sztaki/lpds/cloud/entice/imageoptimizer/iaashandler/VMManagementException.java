package hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler;

/**
 * Reports a failed management operation (creation, reboot, termination) on a virtual machine.
 */
public class VMManagementException extends Exception {
	private static final long serialVersionUID = -4839164927493051870L;
	public VMManagementException(String m, Exception e) {
		super(m, e);
	}
}
