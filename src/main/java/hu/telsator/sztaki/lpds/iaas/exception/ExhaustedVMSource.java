package hu.telsator.sztaki.lpds.iaas.exception;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VMManagementException;

/**
 * The IaaS has no capacity left for a new virtual machine.
 */
public class ExhaustedVMSource extends VMManagementException {
	private static final long serialVersionUID = 2815930587329411744L;
	public ExhaustedVMSource(String m, Exception e) {
		super(m, e);
	}
}
