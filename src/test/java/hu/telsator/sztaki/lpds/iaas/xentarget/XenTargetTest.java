/*
 * Runs the Xen target's jobs end to end against HOST:22: creation, failed creation, waiting for a
 * CPU or an address, reboot, termination, deregistration, the main entry point and parsing an xm
 * list line. The class setup builds a gzipped tar of one script, makes the SSHConnector that
 * getSSHConnector then returns, and adds ten addresses to the AddressPool singleton. The host is
 * registered before each test and deregistered after it.
 */
package hu.telsator.sztaki.lpds.iaas.xentarget;

import static org.junit.Assert.*;

import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VMManagementException;
import hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.iaashandler.VirtualMachine.VMState;
import hu.telsator.sztaki.lpds.cloud.entice.util.ExecHelper;
import hu.telsator.sztaki.lpds.cloud.entice.util.SSHConnector;
import hu.telsator.sztaki.lpds.cloud.entice.util.ThreadedExec;
import hu.telsator.sztaki.lpds.iaas.xentarget.XenHostInfo.XenVMInfo;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The jobs, against the stand-in Xen host that stubs/xenhost starts on 127.0.0.1:22.
 */
public class XenTargetTest {
	private static final String HOST = "127.0.0.1";
	private static final AddressPool ap = AddressPool.getManagerInstance();
	private static final Vector<String> addresses = new Vector<String>();
	private static File dir;
	private static String appliance;
	/** A broken job may wait forever, it fails instead. */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void makeApplianceAndConnector() throws Exception {
		dir = Files.createTempDirectory("xentarget").toFile();
		Files.writeString(new File(dir, "hello.sh").toPath(), "echo hello\n");
		appliance = dir + "/appliance.tgz";
		exec(new ExecHelper(), "tar", "-czf", appliance, "-C", dir.getPath(), "hello.sh");
		// shared is true, so forwards listen on HOST rather than loopback only; the connector
		// lives until destroyConnector in the class teardown.
		new SSHConnector("root", HOST, "22", "root", HOST, "22", true);
		for (int i = 100; i < 110; i++) {
			addresses.add("127.0.0." + i);
			ap.addAllocable("127.0.0." + i);
		}
	}

	@AfterClass
	public static void destroyConnector() {
		SSHConnector.getSSHConnector().destroyConnector();
	}

	@Before
	public void register() throws Exception {
		XenHostPool.registerHost(HOST, "22");
	}

	@After
	public void deregister() {
		XenHostPool.deregisterHost(HOST, "22");
	}

	private static String exec(ExecHelper helper, String... command) throws Exception {
		StringWriter sw = new StringWriter();
		assertEquals(0, helper.execute(command, sw).getRetcode());
		return sw.toString();
	}

	private static XenVirtualMachine create(String vaid, String... remScripts) {
		HashMap<String, Vector<String>> parameters = new HashMap<String, Vector<String>>();
		parameters.put("hu.telsator.sztaki.lpds.cloud.entice.imageoptimizer.remScripts", new Vector<String>(List.of(remScripts)));
		return new XenVirtualMachine(vaid, parameters);
	}

	/**
	 * Creates a VM on its own thread so a test can watch it wait; the VM is appended to vms only
	 * once its constructor returns.
	 */
	private static Thread createLater(Vector<XenVirtualMachine> vms) {
		Thread t = new Thread(() -> vms.add(create(appliance)));
		t.start();
		return t;
	}

	/**
	 * Reads the private vmtarget field by reflection to reach the host that holds the VM.
	 */
	private static XenHostInfo host(XenVirtualMachine vm) throws Exception {
		Field target = XenVirtualMachine.class.getDeclaredField("vmtarget");
		target.setAccessible(true);
		return ((XenHostPool.VMAssociation) target.get(vm)).getHost();
	}

	/** Takes every free address of the pool. */
	private static Vector<String> drain() {
		Vector<String> taken = new Vector<String>();
		try {
			while (true) {
				taken.add(ap.allocate());
			}
		} catch (AddressPool.NotEnoughAddressesException e) {
			return taken;
		}
	}

	/**
	 * Counts free addresses by draining the pool and releasing each again, leaving the pool as it
	 * was.
	 */
	private static int freeAddresses() {
		Vector<String> taken = drain();
		taken.forEach(ap::release);
		return taken.size();
	}

	@Test
	public void registerHostCountsItsCPUs() throws Exception {
		assertEquals(Integer.parseInt(exec(new ExecHelper(), "nproc").trim()), XenHostPool.getManagedCPUnum());
		XenHostPool.deregisterHost(HOST, "22");
		assertEquals(0, XenHostPool.getManagedCPUnum());
	}

	@Test
	public void createVMWithRemoteScript() throws Exception {
		// The appliance is named as user@host:path instead of a local path, and hello.sh is passed
		// as a remote script.
		XenVirtualMachine vm = create(System.getProperty("user.name") + "@" + HOST + ":" + appliance, dir + "/hello.sh");
		assertEquals(VMState.VMREADY, vm.getState());
		new Socket(vm.getIP(), Integer.parseInt(vm.getPort())).close();
		assertTrue(addresses.contains(vm.getPrivateIP()));
		assertEquals(XenVMInfo.XenVMState.BLOCKED, host(vm).describeInstance(vm.getInstanceId()).getState());
		// hello.sh is expected in the scripts folder of the VM's image directory, named by its
		// instance id.
		assertTrue(new File("/var/lib/xen/images/" + vm.getInstanceId() + "/scripts/hello.sh").isFile());
	}

	@Test
	public void failedCreationShowsThroughGetters() throws Exception {
		// The count before is compared at the end, so both failed creations must give back any
		// address they took.
		int free = freeAddresses();
		XenVirtualMachine noAppliance = create(dir + "/missing.tgz");
		// A failure shows when a getter is called: a missing appliance's cause is not
		// MMVAHandlingException, while a missing remote script's cause is, and that VM ends
		// TERMINATED.
		VMManagementException e = assertThrows(VMManagementException.class, noAppliance::getIP);
		assertFalse(e.getCause() instanceof XenVirtualMachine.MMVAHandlingException);
		XenVirtualMachine noScript = create(appliance, dir + "/missing.sh");
		e = assertThrows(VMManagementException.class, noScript::getIP);
		assertTrue(e.getCause() instanceof XenVirtualMachine.MMVAHandlingException);
		assertEquals(VMState.TERMINATED, noScript.getState());
		assertTrue(host(noScript).currentVMs().isEmpty());
		assertEquals(free, freeAddresses());
	}

	@Test
	public void queueWaitsForCPUAndAddress() throws Exception {
		int cpus = XenHostPool.getManagedCPUnum();
		Vector<XenVirtualMachine> vms = new Vector<XenVirtualMachine>();
		// Fills every CPU of the host with one VM each.
		while (vms.size() < cpus) {
			vms.add(create(appliance));
		}
		XenHostInfo host = host(vms.get(0));
		Thread waiting = createLater(vms);
		Thread.sleep(1000);
		assertEquals("waits for a CPU", cpus, host.currentVMs().size());
		// Terminating one frees a CPU; vms drops to cpus-1, so the waiting VM, appended last,
		// lands at index cpus-1.
		vms.remove(0).terminate();
		waiting.join(30000);
		assertEquals(VMState.VMREADY, vms.get(cpus - 1).getState());
		// This second termination frees a CPU again, but drain empties the pool, so the next
		// creation waits for an address and the host holds cpus-1 VMs.
		vms.remove(0).terminate();
		Vector<String> taken = drain();
		waiting = createLater(vms);
		Thread.sleep(1000);
		assertEquals("waits for an address", cpus - 1, host.currentVMs().size());
		ap.addAllocable(taken.remove(0));
		waiting.join(30000);
		assertEquals(VMState.VMREADY, vms.get(cpus - 1).getState());
		taken.forEach(ap::release);
	}

	@Test
	public void rebootGivesNewDomainId() throws Exception {
		XenVirtualMachine vm = create(appliance);
		int id = host(vm).describeInstance(vm.getInstanceId()).getId();
		vm.rebootInstance();
		assertNotEquals(id, host(vm).describeInstance(vm.getInstanceId()).getId());
		assertEquals(VMState.FREE, vm.getState());
	}

	@Test
	public void terminateDestroysDomainAndFreesResources() throws Exception {
		int free = freeAddresses();
		XenVirtualMachine vm = create(appliance);
		XenHostInfo host = host(vm);
		vm.terminate();
		// xm list of a destroyed domain fails, which describeInstance turns into
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> host.describeInstance(vm.getInstanceId()));
		assertTrue(host.currentVMs().isEmpty());
		assertEquals(free, freeAddresses());
	}

	@Test
	public void deregisterHostTerminatesItsVMs() throws Exception {
		XenVirtualMachine vm = create(appliance);
		XenHostInfo host = host(vm);
		XenHostPool.deregisterHost(HOST, "22");
		assertEquals(VMState.TERMINATED, vm.getState());
		assertThrows(IllegalStateException.class, () -> host.describeInstance(vm.getInstanceId()));
	}

	@Test
	public void mainStartsVMsAndEnds() throws Exception {
		File repository = new File("/repository/apache_MMVA_SNAP_2");
		repository.mkdirs();
		Files.copy(new File(appliance).toPath(), new File(repository, "appliance.tgz").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// main runs in a separate JVM with the same class path, xen.host, xen.addressPrefix and
		// argument 2, under a 60 s timeout; 2>&1 folds its log into the captured output.
		String out = exec(new ThreadedExec(60000), "sh", "-c", System.getProperty("java.home") + "/bin/java -cp "
				+ System.getProperty("java.class.path") + " -Dxen.host=" + HOST + " -Dxen.addressPrefix=127.0.0. "
				+ XenVirtualMachine.class.getName() + " 2 2>&1");
		// split gives one piece more than there are matches, so minus one counts them: two
		// creations and two terminations.
		assertEquals(2, out.split("VMCreate port:").length - 1);
		assertEquals(2, out.split("Terminate request").length - 1);
	}

	@Test
	public void xmListLineParses() {
		// Fields split on whitespace: id 7, flags -b---- whose first non-dash is at index 1,
		// BLOCKED, and 12.5 seconds; --p--- has it at index 2, PAUSED.
		XenVMInfo info = new XenVMInfo("VirtualMachine.a1    7   512     1     -b----      12.5");
		assertEquals(7, info.getId());
		assertEquals(XenVMInfo.XenVMState.BLOCKED, info.getState());
		assertEquals(12.5f, info.getRuntime(), 0f);
		assertEquals(XenVMInfo.XenVMState.PAUSED, new XenVMInfo("d 1 512 1 --p--- 0.0").getState());
	}
}
