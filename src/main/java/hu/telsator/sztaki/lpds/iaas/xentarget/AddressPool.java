package hu.telsator.sztaki.lpds.iaas.xentarget;

import java.util.Vector;

/**
 * The one pool of the IP addresses that VMs may get.
 */
public class AddressPool {

	public static class NotEnoughAddressesException extends Exception {
		private static final long serialVersionUID = -1938457622079451083L;
		public NotEnoughAddressesException(String m) {
			super(m);
		}
	}

	private static final AddressPool managerInstance=new AddressPool();
	private Vector<String> free=new Vector<String>();

	public static AddressPool getManagerInstance() {
		return managerInstance;
	}

	public synchronized void addAllocable(String ip) {
		free.add(ip);
	}

	/**
	 * @return a free address, which is no longer free
	 * @throws NotEnoughAddressesException when none is free
	 */
	public synchronized String allocate() throws NotEnoughAddressesException {
		if (free.isEmpty()) {
			throw new NotEnoughAddressesException("No free IP address left in the pool");
		}
		return free.remove(0);
	}

	/**
	 * Takes an allocated address back.
	 */
	public synchronized void release(String ip) {
		free.add(ip);
	}
}
