package hu.telsator.sztaki.lpds.iaas.xentarget;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine;

import java.util.List;

/**
 * Read only view of a Xen host of the pool.
 */
public interface XenHostInfo {

	/**
	 * A domain as one line of xm list shows it: name, id, memory, vcpus, state, Time(s).
	 */
	public static class XenVMInfo {
		/**
		 * The state flags of xm list in their order, e.g. -b---- is BLOCKED.
		 */
		public enum XenVMState {
			RUNNING, BLOCKED, PAUSED, SHUTDOWN, CRASHED, DYING
		}
		private int id;
		private XenVMState state=XenVMState.RUNNING;
		private float runtime;

		public XenVMInfo(String xmListLine) {
			String[] fields=xmListLine.trim().split("\\s+");
			id=Integer.parseInt(fields[1]);
			// No flag at all (------) is a domain waiting for a CPU, it stays RUNNING.
			for (int i=0; i<XenVMState.values().length; i++) {
				if (fields[4].charAt(i)!='-') {
					state=XenVMState.values()[i];
					break;
				}
			}
			runtime=Float.parseFloat(fields[5]);
		}
		/**
		 * @return the Xen domain id
		 */
		public int getId() {
			return id;
		}
		public XenVMState getState() {
			return state;
		}
		/**
		 * @return the seconds of the Time(s) column
		 */
		public float getRuntime() {
			return runtime;
		}
	}

	public String getHost();

	public String getPort();

	public String getMappedPort();

	public String getMappedHost();

	public List<VirtualMachine> currentVMs();

	public int getMaxCPUs();

	public XenVMInfo describeInstance(String instanceID);
}
