package hu.telsator.sztaki.lpds.iaas.xentarget;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VMManagementException;
import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine;
import hu.telsator.sztaki.lpds.iaas.exception.ExhaustedVMSource;
import hu.telsator.sztaki.lpds.iaas.util.IaaSLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * This class manages the pool of available Xen hosts for the whole IaaS Simulator.
 */
public class XenHostPool {

	/**
	 * This class provides a read only access for the no longer necessary but debug
	 * level relevant methods of the originally returned XenHost instance.
	 * 
	 */
	public static class HostDetails implements XenHostInfo {
		private XenHost xh;
		private HostDetails(XenHost xh) {
			this.xh = xh;
		}
		@Override
		public String getHost() {
			return xh.getHost();
		}

		@Override
		public String getPort() {
			return xh.getPort();
		}

		@Override
		public String getMappedPort() {
			return xh.getMappedPort();
		}

		@Override
		public String getMappedHost() {
			return xh.getMappedHost();
		}

		@Override
		public List<VirtualMachine> currentVMs() {
			return xh.currentVMs();
		}

		@Override
		public int getMaxCPUs() {
			return xh.getMaxCPUs();
		}

		@Override
		public XenVMInfo describeInstance(String instanceID) {
			return xh.describeInstance(instanceID);
		}
		
	}
	
	/**
	 * This class is a wrapper for the allocated resources for a VM. It is returned
	 * in the VM scheduling request.
	 * 
	 */
	public static class VMAssociation {
		private HostDetails host;
		private String assignedIP;
		public String getAssignedIP() {
			return assignedIP;
		}
		public HostDetails getHost() {
			return host;
		}
		public String toString() {
			return "Host: "+host.getMappedHost()+":"+host.getMappedPort()+" AssignedIP: "+assignedIP;
		}
	}
	
	/**
	 * Shared by the queue manager, deregistration and release. Each of them holds this lock while
	 * shuffling, iterating or removing, so they never interleave.
	 */
	private static Vector<XenHost> hostPool=new Vector<XenHost>();
	private static ConcurrentLinkedQueue<VirtualMachine> waitingqueue=new ConcurrentLinkedQueue<VirtualMachine>();
	private static HashMap<VirtualMachine,VMAssociation> currentAssociations=new HashMap<VirtualMachine, XenHostPool.VMAssociation>();
		
	private static class QueueManager extends Thread {
		public QueueManager() {
			super(currentThread().getThreadGroup(),"GlobalXenVMQueueManager");
			start();
		}
		public volatile boolean continueProcessing=true;
		public void run() {
			IaaSLogger.myLogger.info("Queuemanager started processing.");
			while (continueProcessing) {
				// Look at the head of the queue without removing it; it is only removed once a host was assigned
				if (!waitingqueue.isEmpty()) {
					// peek keeps the VM at the head until a host accepts it. If every host
					// refuses, the VM is retried after the 100 ms sleep, and later VMs wait behind
					// it in arrival order.
					VirtualMachine vm=waitingqueue.peek();
					synchronized (hostPool) {
						// Shuffling spreads new VMs over the hosts instead of always filling the
						// first host in the list first.
						Collections.shuffle(hostPool);
						for (XenHost host : hostPool) {
							try {
								String aip=host.acquireCPU(vm);
								VMAssociation returner=new VMAssociation();
								returner.host=new HostDetails(host);
								returner.assignedIP=aip;
								synchronized (currentAssociations) {
									// The association is stored before the VM leaves the queue,
									// because scheduleVM polls this map to learn the result.
									currentAssociations.put(vm,returner);
								}
								waitingqueue.remove();
								break;
							} catch (IllegalStateException e) {
								// Host has no free CPUs
								continue;
							} catch (AddressPool.NotEnoughAddressesException e) {
								// Host has no free IP addresses
								IaaSLogger.myLogger.warning(e.getMessage());
								// A host out of addresses is logged and skipped, so one exhausted
								// host does not block the others.
								continue;
							}							
						}
					}
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			}
			IaaSLogger.myLogger.warning("Queuemanager stopped processing!");
		}
	}
	private static QueueManager globalQueueManager=null;

	/**
	 * This method queries the cumulative number of CPUs managed by the pool
	 * @return Number of CPUs in the Xen Host Pool
	 */
	public static int getManagedCPUnum() {
		// Counts capacity, not free CPUs. The result is 0 for an empty pool.
		int sum=0;
		for (XenHost host : hostPool) {
			sum+=host.getMaxCPUs();
		}
		return sum;
	}
	
	/**
	 * This method registers a new Xen host in the pool.
	 * 
	 * @param host
	 *            Host DNS name
	 * @param port
	 *            SSH port for the negotiation
	 * @throws InterruptedException 
	 * @throws IOException 
	 * @throws VMManagementException 
	 */
	public static void registerHost(String host, String port) throws InterruptedException, IOException, VMManagementException {
		XenHost newhost=new XenHost(host, port);
		synchronized (hostPool) {
			hostPool.add(newhost);
		}
		// When the first Xen host is added, start the queue manager (it can be only initially null, or (forced) dead)
		if (hostPool.size() == 1
				&& (globalQueueManager==null
					|| !globalQueueManager.isAlive()
					|| (globalQueueManager.isAlive() && !globalQueueManager.continueProcessing))) {
			// A new manager is started only when the pool grows to one host and the old manager is
			// absent, dead, or already told to stop.
			globalQueueManager=new QueueManager();
		}
	}
	
	/**
	 * This method deregisters an existing host from the hostpool. When
	 * unregistering a host, corresponding to all current VMs will also be
	 * killed.
	 * 
	 * @param hostName
	 *            Name of the host to be removed
	 */
	public static void deregisterHost(String hostName, String port) {
		IaaSLogger.myLogger.info("Host deregistration: "+hostName+":"+port);
		List<VirtualMachine> toTerminate=new Vector<VirtualMachine>();
		synchronized (hostPool) {
			for (XenHost host : hostPool) {
				if (host.getHost().equals(hostName)
						&& host.getPort().equals(port)) {
					host.releaseHost();
					// Removing during the for-each is only allowed because the loop breaks right
					// after. Continuing the iteration would throw ConcurrentModificationException.
					hostPool.remove(host);
					toTerminate=host.currentVMs();
					break;
				}	
			}
		}
		// The VMs are terminated after the hostPool lock is released.
		for (VirtualMachine vm : toTerminate) {
			try {
				vm.terminate();
			} catch (VMManagementException e) {
				IaaSLogger.myLogger.severe("VM (" + vm.toString() + ") termination failed on host "+hostName+":"+port);
			}
		}
		if (hostPool.size() == 0 && globalQueueManager != null) {
			// This only sets a flag. The manager loop exits after at most one more 100 ms sleep.
			globalQueueManager.continueProcessing=false;
		}
	}

	/**
	 * This method schedules the resource allocation for a VirtualMachine
	 * object, which will be returned.
	 * 
	 * @param vm Virtual machine to be allocated
	 * @return Container instance containing the VirtualMachine IP and the Xen host with the SSH settings
	 * @throws NotEnoughAddressesException No IP addresses available
	 * @throws ExhaustedVMSource No capacity available in the IaaS
	 */
	public static VMAssociation scheduleVM(VirtualMachine vm) throws AddressPool.NotEnoughAddressesException, ExhaustedVMSource {
			// Blocks with no timeout until the queue manager has stored an association for this
			// VM. The entry is then removed, so the map holds only results not yet picked up.
			waitingqueue.add(vm);
			VMAssociation returner=null;
			while (returner == null) {
				synchronized (currentAssociations) {
					returner=currentAssociations.get(vm);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			synchronized (currentAssociations) {
				currentAssociations.remove(vm);
			}
			return returner;
	}

	/**
	 * This method releases the XenHost resources allocated to a VM
	 * @param vm Virtual machine to be deregistered and released
	 */
	public static void releaseVM(VirtualMachine vm) {
		synchronized (hostPool) {
			for (XenHost host : hostPool) {
				// The search stops at the first host that reports it held this VM.
				if (host.releaseCPU(vm)) {
					return;
				}
			}
			IaaSLogger.myLogger.warning("Release request for VM not present on any hosts: "+vm.toString());
		}
	}
	
}
