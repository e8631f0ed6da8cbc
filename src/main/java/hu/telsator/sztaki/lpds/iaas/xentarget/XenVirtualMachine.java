/*
 * Starts, reboots and stops VMs on hosts from XenHostPool. runInstance blocks in
 * XenHostPool.scheduleVM until the pool's queue manager assigns a host and IP, then returns while
 * an InstanceCreatorThread runs the remote startvm script over SSH, maps the VM's SSH port, sleeps
 * for the image's recorded average activation time and polls Xen until the VM has booted. A
 * failure in that thread is stored in deathCause and the VM is terminated; the IP and port getters
 * then rethrow it. terminateInstance removes the SSH mapping, runs stopvm and returns the CPU to
 * the pool. Activation times are averaged per image in a static map shared by every instance.
 */
package hu.telsator.sztaki.lpds.iaas.xentarget;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VMManagementException;
import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine;
import hu.telsator.sztaki.lpds.cloud.entice.util.ExecHelper;
import hu.telsator.sztaki.lpds.cloud.entice.util.RemoteExecutor;
import hu.telsator.sztaki.lpds.cloud.entice.util.SSHConnector;
import hu.telsator.sztaki.lpds.cloud.entice.util.ScriptError;
import hu.telsator.sztaki.lpds.cloud.entice.util.ThreadedExec;
import hu.telsator.sztaki.lpds.iaas.util.IaaSLogger;

import java.io.StringWriter;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class XenVirtualMachine extends VirtualMachine {
	
	/**
	 * Thrown by the creator thread when the start script's exit code maps to REMSCIPT_RM; it
	 * extends VMManagementException, so handlers for the parent also catch it.
	 */
	public static class MMVAHandlingException extends VMManagementException {
		private static final long serialVersionUID = 3767692611549998772L;
		public MMVAHandlingException(String m, Exception e) {
			super(m, e);
		}
		
	}
	
	/**
	 * Passed to ThreadedExec when running the reboot script.
	 */
	public static final int rebootTimeout=60000;
	/**
	 * Attempt count given to remoteExecWithRetry for both the start and the stop script.
	 */
	public static final int sshXenRetries=5;
	public static final String xenStartVMScript="scripts/xen/startvm";
	public static final EnumSet<ScriptError> STARTVMERRORS = EnumSet
			.of(ScriptError.STARTVM_LOC, ScriptError.STARTVM_REM, ScriptError.STARTVM_USAGE,
					ScriptError.STARTVM_TRANSFER, ScriptError.STARTVM_XEND, ScriptError.STARTVM_MOUNT,
					ScriptError.STARTVM_UNTAR, ScriptError.STARTVM_NOFREECPU);
	public static final String xenStopVMScript="scripts/xen/stopvm";
	public static final String xenRebootVMScript="scripts/xen/rebootvm";
	/**
	 * Assigned only in runInstance; checkDeathCause reads its deathCause, so the getters below
	 * need runInstance to have run first.
	 */
	private InstanceCreatorThread ict;
	private XenHostPool.VMAssociation vmtarget;
	/**
	 * Filled by parseVMCreatorParameters; null means no -r options are added to the start command.
	 */
	private Vector<String> remScripts=null;
	/**
	 * Keyed by image ID and shared by all instances; every read and write synchronizes on the map
	 * itself.
	 */
	private static final HashMap<String,ActivationAverages> actAvgs=new HashMap<String, XenVirtualMachine.ActivationAverages>();
	
	/**
	 * Running mean of activation runtimes: runtimes 10 and 20 give sum 30, vmnum 2, average 15.
	 */
	private class ActivationAverages {
		public float sum=0f;
		public long vmnum=0;
		public float average=0f;
	}
	
	private class InstanceCreatorThread extends Thread {
		public String instanceid;
		/**
		 * Any exception thrown in run; stays null while creation succeeds.
		 */
		public Exception deathCause=null;
		public InstanceCreatorThread(String iid) {
			super(currentThread().getThreadGroup(),"InstanceCreator"+vmtarget);
			instanceid=iid;
		}
		
		public void run() {
			try {
				IaaSLogger.myLogger.info("Instance creator thread started for "+vmtarget);
				// Create VM
				StringWriter sw=new StringWriter();
				// Each remote script becomes " -r '<path>'", quoted so paths with spaces stay one
				// argument.
				StringBuilder remScriptAddition=new StringBuilder();
				if (remScripts!=null) {
					for (String remScript : remScripts) {
						remScriptAddition.append(" -r "+shellQuote(remScript));
					}
				}
				// Builds "startvm -t -m <iid> -i <ip> -d '<image>'" plus the -r options and runs
				// it on the mapped host, retrying up to sshXenRetries times, with output collected
				// in sw.
				int exitCode=new RemoteExecutor(new ExecHelper())
						.remoteExecWithRetry(
								sshXenRetries,
								vmtarget.getHost().getMappedHost(),
								vmtarget.getHost().getMappedPort(),
								null,
								null,
								ExecHelper.transformScriptsLoc(xenStartVMScript)+" -t -m "
										+instanceid+" -i "+vmtarget.getAssignedIP()
										+" -d "+shellQuote(getImageId())
										+remScriptAddition,
								sw,
								true);
				
				IaaSLogger.myLogger.info("VMCreate exitcode: "+exitCode);
				// REMSCIPT_RM gets its own exception type; any other code whose mapping reports
				// checkError gives a generic creation failure.
				if (ScriptError.mapError(exitCode).equals(ScriptError.REMSCIPT_RM)) {
					throw new MMVAHandlingException("MMVA less VM startup failed",null);
				} else if (ScriptError.mapError(exitCode).checkError()) {
					throw new VMManagementException("Instance("+vmtarget+") cannot be created: " +exitCode,null);
				}
				IaaSLogger.myLogger.info("VMCreate iid: "+instanceid);
				// The connector maps port 22 of the assigned IP; the returned URI's host and port
				// become this VM's public IP and port.
				URI mappedURI=SSHConnector.getSSHConnector().openConnection(vmtarget.getAssignedIP(), "22");
				setPort(Integer.toString(mappedURI.getPort()));
				setIP(mappedURI.getHost());
				IaaSLogger.myLogger.info("VMCreate port: "+getPort());				
				// Simulate boot time (if available)
				ActivationAverages avg;
				synchronized (actAvgs) {
					avg=actAvgs.get(getImageId());
				}
				// The first VM of an image has no average and goes straight to polling; an average
				// of 15 gives a 15000 ms sleep.
				if (avg!=null) {
					sleep((int) (avg.average*1000));
				}
				waitUntilReady();
				setState(VMState.VMREADY);
			} catch (Exception e) {
				// deathCause is set before terminate, so the getters already report the failure
				// while termination runs.
				this.deathCause=e;
				try {
					terminate();
				} catch (VMManagementException vmme) {
					IaaSLogger.myLogger.severe("FATAL! terminate failed on unsuccessfully created vm.");
				}
			}
		}
	}
	
	/**
	 * Create an instance for the VirtualMachine implementation
	 * @param vaid Full ID of the Virtual Appliance (path of the directory)
	 * @param parameters Map of optional creation parameters. Cases handled additionally by the XenVirtualMachine class:<br />
	 * <ul>
	 * <li>hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.remScripts</li> Vector of remote script locations to be executed after creating the VM.
	 * </ul>
	 */
	public XenVirtualMachine(String vaid,
			Map<String, Vector<String>> parameters) {
		super(vaid, parameters, false);
	}
	
	/**
	 * Wraps a value in single quotes so that the remote shell passes it to the
	 * script as exactly one argument.
	 */
	private static String shellQuote(String value) {
		// Closes the quote, adds an escaped quote and reopens it: O'Neil becomes 'O'\''Neil'.
		// String.valueOf turns null into the text "null".
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * This method uses Xen API calls to detect if the VM is eventually ready to be connected.
	 * @throws VMManagementException 
	 */
	private void waitUntilReady() throws VMManagementException {
		XenHostInfo.XenVMInfo xvmi;
		// Busy loop with no pause: polls Xen until the VM is BLOCKED and has a positive runtime.
		do {
			xvmi = vmtarget.getHost().describeInstance(getInstanceId());
		} while (!(xvmi.getState().equals(XenHostInfo.XenVMInfo.XenVMState.BLOCKED)&& xvmi.getRuntime() > 0));
		// BLOCKED state indicates the end of the installation, thus we save the activation time for further reference of time
		// Creator threads of concurrent VMs update the shared averages under its lock.
		synchronized (actAvgs) {
			ActivationAverages avg=actAvgs.get(getImageId());
			if (avg==null) {
				avg=new ActivationAverages();
				actAvgs.put(getImageId(), avg);
			}
			// The final runtime is folded into the image's running mean used by later creations.
			avg.sum+=xvmi.getRuntime();
			avg.vmnum++;
			avg.average=avg.sum/avg.vmnum;
		}
		IaaSLogger.myLogger.info("Activation time for "+getInstanceId()+": "+xvmi.getRuntime());
	}
	
	/* (non-Javadoc)
	 * @see hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine#rebootInstance()
	 */
	@Override
	public void rebootInstance() throws VMManagementException {
		IaaSLogger.myLogger.info("VM reboot request for " + getInstanceId());
		try {
			XenHostInfo.XenVMInfo xvmi = vmtarget.getHost().describeInstance(
					getInstanceId());
			// Xen gives the domain a new numeric ID after a reboot, so a change from oldId signals
			// that the reboot happened.
			int oldId = xvmi.getId();
			int errCode=new RemoteExecutor(new ThreadedExec(rebootTimeout)).remoteExecute(vmtarget.getHost().getMappedHost(),
					vmtarget.getHost().getMappedPort(), null, null,
					ExecHelper.transformScriptsLoc(xenRebootVMScript)+ " "
							+ getInstanceId(), null,false, true)
					.getRetcode();
			if (errCode != 0) {
				// 143 is the shell code for a process ended by SIGTERM (128+15).
				if (errCode == 143) {
					throw new VMManagementException("Timeouted externally", null);
				} else {
					throw new VMManagementException("Cannot restart vm, restart script failed with error code:"+errCode, null);
				}
			}
			IaaSLogger.myLogger.info("VM reboot request sent to Xen for instance: "
					+ getInstanceId());
			// Polls without a pause until the ID differs from oldId.
			while (vmtarget.getHost().describeInstance(
					getInstanceId()).getId() == oldId) {
				// Check the instance ID change, or continue with busy waiting
			}
			IaaSLogger.myLogger.info("VM reboot done, new ID is available for instance: "+ getInstanceId());
			waitUntilReady();
			// After a reboot the VM becomes FREE, not VMREADY as after creation.
			setState(VMState.FREE);
		} catch (Exception e) {
			// Script failures thrown above are also wrapped here, with the original as the cause.
			throw new VMManagementException("Failed to restart vm with id: "
					+ getInstanceId(), e);
		}
		IaaSLogger.myLogger.info("VM restart completed for "+getInstanceId());
	}

	/* (non-Javadoc)
	 * @see hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine#runInstance(java.lang.String)
	 */
	@Override
	protected String runInstance(String key) throws VMManagementException {
		try {
			IaaSLogger.myLogger.info("VM Creation request for " + getImageId());
			// Schedule the target host, this step blocks if no resources are
			// available immediately
			vmtarget = XenHostPool.scheduleVM(this);
			// Twelve hex characters from a random UUID with its dashes removed.
			String instanceid=UUID.randomUUID().toString().replaceAll("-", "").substring(0,12);
			setPrivateIP(vmtarget.getAssignedIP());
			ict=new InstanceCreatorThread(instanceid);	
			ict.start();
			IaaSLogger.myLogger.info(vmtarget.toString());
			// Returns while the creator thread is still running; readiness is signalled later
			// through setState.
			return "VirtualMachine."+instanceid;
		} catch (AddressPool.NotEnoughAddressesException e) {
			throw new VMManagementException("Cannot allocate VM because of lack of free IP addresses",e);
		}
	}

	/* (non-Javadoc)
	 * @see hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine#terminateInstance()
	 */
	@Override
	protected synchronized void terminateInstance() throws VMManagementException {
		try {
			IaaSLogger.myLogger.info("Terminate request for " + getInstanceId());
			try {
				// getPort is the override below: once deathCause is set it throws, and the inner
				// catch skips straight to the stop script.
				if (getPort()!=null && SSHConnector.getSSHConnector()!=null) {
					SSHConnector.getSSHConnector().destroyConnection(Integer.parseInt(getPort()));
				}
			} catch (VMManagementException e) {
				// The connection cannot be removed but the remote VM exists, we'll try terminating that at least
			}
			// Without an instance ID no stop script runs, but the CPU is still released below.
			if (getInstanceId()!=null) {
				int errCode = new RemoteExecutor(new ExecHelper())
						.remoteExecWithRetry(sshXenRetries, vmtarget.getHost().getMappedHost(), vmtarget.getHost().getMappedPort(), null, null,
								ExecHelper.transformScriptsLoc(xenStopVMScript) + " " + getInstanceId(), null, false);
				// Only report error when stopping the instance failed.
				if (errCode != 0) {
					IaaSLogger.myLogger.warning("Failed termination script on instance ("+vmtarget+") : "+errCode);
				}
			}
			// Searches every pool host for this VM's CPU; logs a warning if no host holds it.
			XenHostPool.releaseVM(this);	
		} catch (Exception e) {
			throw new VMManagementException("Failed to terminate vm with id: "
					+ getInstanceId(), e);
		}
	}

	/* (non-Javadoc)
	 * @see hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine#parseVMCreatorParameters(java.util.Map)
	 */
	@Override
	protected void parseVMCreatorParameters(Map<String, Vector<String>> parameters) {
		// An absent key leaves remScripts null, so no remote scripts are added.
		remScripts=parameters.get("hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.remScripts");
	}
	
	/**
	 * Turns a failure in the asynchronous creation into an exception from the caller's next getter
	 * call.
	 */
	private void checkDeathCause() throws VMManagementException {
		if (ict.deathCause != null) {
			throw new VMManagementException("VM creation thread ("+vmtarget+") terminated unexpectedly",ict.deathCause);
		}
	}
	
	public String getIP() throws VMManagementException {
		checkDeathCause();
		return super.getIP();
	}
	
	public String getPort() throws VMManagementException {
		checkDeathCause();
		return super.getPort();
	}
	
	public String getPrivateIP() throws VMManagementException {
		checkDeathCause();
		return super.getPrivateIP();
	}

	/**
	 * Test driver: registers one Xen host, starts args[0] VMs from one image in parallel, waits
	 * for them, then deregisters the host.
	 */
	public static void main(String[] args) throws Exception {
		AddressPool ap=AddressPool.getManagerInstance();
		// Settings: the Xen host and the prefix of the allocable addresses
		String xenhost=System.getProperty("xen.host", "192.168.2.5");
		String allocableprefix=System.getProperty("xen.addressPrefix", "192.168.2.");
		// Registers 65 allocable addresses, suffixes 100 to 164 on the configured prefix.
		for (int i=100; i<165; i++) {
			ap.addAllocable(allocableprefix+i);
		}
		SSHConnector sshc=new SSHConnector("root",
				xenhost, "22", "root",
				xenhost, "22", true);
		String[] hosts={xenhost};
		for (String host : hosts) {
			XenHostPool.registerHost(host, "22");
		}
		final Vector<XenVirtualMachine> vms=new Vector<XenVirtualMachine>();
		class VMStarter extends Thread {
			private String appid;
			public VMStarter(String appliance) {
				appid=appliance;
			}
			public void run() {
				// Each VM is constructed on its own starter thread, so the creations run
				// concurrently.
				vms.add(new XenVirtualMachine(appid,null));
			}
		}
		Vector<VMStarter> starters=new Vector<VMStarter>();
		for (int i=0; i < Integer.parseInt(args[0]); i++) {
			VMStarter starter=new VMStarter("root@"+xenhost+":/repository/apache_MMVA_SNAP_2/appliance.tgz");
			starter.start();
			starters.add(starter);
		}
		boolean runs;
		// Checks every 50 ms until no starter thread is alive.
		do {
			runs=false;
			for (VMStarter starter : starters) {
				runs|=starter.isAlive();
			}
			Thread.sleep(50);
		} while (runs);
		for (String host : hosts) {
			// Deregistration terminates the VMs still on the host and, once the pool is empty,
			// stops the queue manager.
			XenHostPool.deregisterHost(host, "22");
		}
		sshc.destroyConnector();
	}
}
