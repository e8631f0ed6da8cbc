package hu.telsator.sztaki.lpds.cloud.entice.util;

/**
 * The exit codes of the start script (scripts/xen/startvm).
 */
public enum ScriptError {
	SUCCESS(0),
	/** Any exit code without a constant of its own */
	ERROR(1),
	STARTVM_USAGE(2),
	/** The appliance's local path is missing */
	STARTVM_LOC(3),
	/** The appliance cannot be fetched from its remote location */
	STARTVM_REM(4),
	/** The appliance cannot be copied into the VM's folder */
	STARTVM_TRANSFER(5),
	STARTVM_UNTAR(6),
	/** The VM's folder cannot be made */
	STARTVM_MOUNT(7),
	/** xm create failed */
	STARTVM_XEND(8),
	STARTVM_NOFREECPU(9),
	/** A remote script cannot be had */
	REMSCIPT_RM(10);

	private final int code;

	private ScriptError(int code) {
		this.code = code;
	}

	/**
	 * @return the constant for an exit code, ERROR for an unknown non-zero code
	 */
	public static ScriptError mapError(int exitCode) {
		for (ScriptError e : values()) {
			if (e.code == exitCode) {
				return e;
			}
		}
		return ERROR;
	}

	/**
	 * @return true for all but SUCCESS
	 */
	public boolean checkError() {
		return this != SUCCESS;
	}
}
